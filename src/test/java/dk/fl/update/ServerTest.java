/*
 * Gives each test a fresh device and update server. Before each test an HttpServer on a free local
 * port starts, and the Android ID and three packages are set. The server answers the app list from
 * list and each /apk/ path with "PK", and it stops after the test. Server threads and the test
 * thread share requests and list, hence the copy-on-write list and the volatile field. Tests act
 * on the app, wait with waitFor and answers() until fetches are handled, and read notifications
 * through shown().
 */
package dk.fl.update;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dk.fl.update.updateservice.UpdateService;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A device with an Android ID and three installed apps, pointed at a local update server that
 * answers {@link #list} ('@' standing for the server's address) and serves any APK under /apk/, each
 * answer chunked, with no content length.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	/**
	 * Tests check that list requests carry this value as their id query.
	 */
	static final String DEVICE_ID = "device-1";
	/** Notes can be updated, Mail is up to date and Maps must be updated. */
	static final String APPS = "{'payload': {"
			+ "'Notes': {'packageInfo': {'packageName': ['com.example.notes']}, '1.0': {'apkLink': '@/apk/notes-1.0.apk'}, '1.1': {'apkLink': '@/apk/notes-1.1.apk'}},"
			+ "'Mail': {'packageInfo': {'packageName': ['com.example.mail']}, '2.0': {'apkLink': '@/apk/mail-2.0.apk'}},"
			+ "'Maps': {'packageInfo': {'packageName': ['com.example.maps']}, '1.0': {'apkLink': '@/apk/maps-1.0.apk'}, '2.0': {'apkLink': '@/apk/maps-2.0.apk', 'force': true}}}}";

	final Context context = RuntimeEnvironment.getApplication();
	final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Read by the server thread on each list request, so a new value from a test applies to the
	 * next fetch.
	 */
	volatile String list = APPS;
	HttpServer server;

	@Before
	public void startDevice() throws IOException {
		// Port 0 lets the system pick a free port, so the address is known only after creation.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Replaces the quotes and '@' on each request, so every APK link carries this test's port.
		server.createContext("/api/flupdater/applist", exchange -> answer(exchange, list.replace('\'', '"').replace("@", base)));
		server.createContext("/apk/", exchange -> answer(exchange, "PK"));
		server.start();
		System.setProperty("dk.fl.update.server", base);
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		install("com.example.notes", "1.0");
		install("com.example.mail", "2.0");
		install("com.example.maps", "1.0");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	void answer(HttpExchange exchange, String body) throws IOException {
		// Recorded before the answer is sent, so a request is already listed by the time the app
		// handles its answer.
		requests.add(exchange.getRequestURI().toString());
		// A length of 0 makes the JDK server send the body chunked.
		exchange.sendResponseHeaders(200, 0);
		exchange.getResponseBody().write(body.getBytes());
		exchange.close();
	}

	static void install(String packageName, String version) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = version;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** How many answers of the update server the app has handled. */
	static long answers() {
		return ShadowLog.getLogsForTag("FLAppsModel").stream().filter(log -> log.msg.startsWith("on")).count();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of about 10 ms each, and each round first runs the main looper's
		// pending work so callbacks posted there can happen.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Fails the test if the condition never held.
		assertTrue(done.getAsBoolean());
	}

	UpdateService runJob() throws InterruptedException {
		UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		long before = answers();
		service.onStartJob(null);
		// Waits for at least one more handled answer than there was before the job started.
		waitFor(() -> answers() > before);
		return service;
	}

	/** The notifications shown, by title: their channel and text. */
	Map<String, String> shown() {
		// A TreeMap keeps the titles sorted, so tests can compare key lists in order.
		Map<String, String> shown = new TreeMap<>();
		for (StatusBarNotification n : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
			Notification notification = n.getNotification();
			// String.valueOf turns a missing title into "null" rather than failing; each value is
			// the channel id, a colon and the text.
			shown.put(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)), notification.getChannelId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		return shown;
	}
}
