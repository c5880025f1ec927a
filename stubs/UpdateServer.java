/*
 * Stand-in for the update server, which can't be had here: a small working server that answers the
 * app's list for each device and serves the APK files that the lists link to. It needs the JDK alone:
 *
 *   java stubs/UpdateServer.java <port> <data folder>
 *
 *   GET /api/flupdater/applist?id=<id>  {"payload": <data folder>/<id>.json}, or an empty payload for
 *                                       an id with no file; "{server}" in a list stands for this
 *                                       server's address, as the app reached it
 *   GET /apk/<name>                     <data folder>/apk/<name>, with its Content-Length
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
	public static void main(String[] args) throws IOException {
		Path data = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/api/flupdater/applist", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			Path list = data.resolve(Path.of((query == null ? "" : query.replaceFirst("^id=", "")) + ".json").getFileName());
			String payload = Files.isRegularFile(list) ? Files.readString(list) : "{}";
			String address = "http://" + exchange.getRequestHeaders().getFirst("Host");
			send(exchange, ("{\"payload\": " + payload.replace("{server}", address) + "}").getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/apk/", exchange -> {
			Path apk = data.resolve("apk").resolve(Path.of(exchange.getRequestURI().getPath()).getFileName());
			send(exchange, Files.isRegularFile(apk) ? Files.readAllBytes(apk) : null);
		});
		server.start();
		System.out.println("Update server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + ", serving " + data);
	}

	/** Answers with the body, or 404 where there is none. */
	static void send(HttpExchange exchange, byte[] body) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body == null ? " 404" : ""));
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			exchange.getResponseBody().write(body);
		exchange.close();
	}
}
