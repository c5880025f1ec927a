/*
 * Runs the app list activity on Robolectric against ServerTest's local update server. In the
 * default list Notes has an optional update, Mail is up to date and Maps has a forced one. Each
 * test opens the activity and then taps rows, pulls to refresh, long-presses the toolbar or
 * returns from the installer. It then checks the rows, the requests the server saw, the dialogs
 * and the next started activity. The helpers poll, since fetches and downloads finish on other
 * threads and report back through the main looper.
 */
package dk.fl.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.fl.update.updateservice.UpdateService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppsViewTest extends ServerTest {
	AppsView activity;

	/** Opens the app as the launcher does and waits for the fetches of onCreate and onResume. */
	void open() throws InterruptedException {
		long before = answers();
		activity = Robolectric.buildActivity(AppsView.class).setup().get();
		// Counts from the value before opening, because a test may already have fetched: after
		// runJob the count is 1, so this waits for 3.
		waitFor(() -> answers() == before + 2);
	}

	/** Each row as the list shows it: name, installed version and newest version. */
	static List<String> rows(Activity activity) {
		ListView list = activity.findViewById(R.id.updatesList);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView newest = row.findViewById(R.id.updatelistitemtextviewnewestversion);
			// Joins name, installed version and newest text with '|', adding " (bold)" only when
			// the newest text uses the Typeface.DEFAULT_BOLD instance itself, for example
			// Notes|1.0|New update: 1.1 (bold).
			rows.add(((TextView) row.findViewById(R.id.updatelistitemtextview)).getText() + "|"
					+ ((TextView) row.findViewById(R.id.updatelistitemtextviewcurrentversion)).getText() + "|"
					+ newest.getText() + (newest.getTypeface() == Typeface.DEFAULT_BOLD ? " (bold)" : ""));
		}
		return rows;
	}

	Intent started() throws InterruptedException {
		// Peeking leaves the start in place for the next line to take, so each call consumes one
		// started activity in order.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	static void confirm(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Drains the main looper so that work posted by the click runs before the caller checks
		// its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listShowsEachAppWithItsInstalledAndNewestVersion() throws Exception {
		open();
		// Mail's newest version equals its installed 2.0, so its third column is the plain version
		// and is not bold.
		assertEquals(List.of("Notes|1.0|New update: 1.1 (bold)", "Mail|2.0|2.0", "Maps|1.0|New update: 2.0 (bold)"), rows(activity));
	}

	@Test
	public void tappingAnAppInstallsItsNewestApkUnlessItHasIt() throws Exception {
		open();
		ListView list = activity.findViewById(R.id.updatesList);
		// Mail is tapped first, so an install started from it would be the one started() returns,
		// and the Notes checks would then fail.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 0, 0);
		Intent install = started();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("content", install.getData().getScheme());
		assertEquals("dk.fl.update.apkFileProvider", install.getData().getAuthority());
		assertEquals("Notes", install.getStringExtra("appName"));
		assertEquals("PK", new String(context.getContentResolver().openInputStream(install.getData()).readAllBytes()));
		assertTrue(requests.contains("/apk/notes-1.1.apk"));
		assertTrue(requests.stream().noneMatch(r -> r.startsWith("/apk/mail")));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void aFailedDownloadShowsAnError() throws Exception {
		// Set before opening so both fetches see it; the link for Notes 1.1 has a path that none
		// of the server's contexts handles, so the download fails.
		list = "{'payload': {'Notes': {'packageInfo': {'packageName': ['com.example.notes']}, '1.0': {'apkLink': '@/apk/notes-1.0.apk'}, '1.1': {'apkLink': '@/missing.apk'}}}}";
		open();
		((ListView) activity.findViewById(R.id.updatesList)).performItemClick(null, 0, 0);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Notes failed to install"));
	}

	@Test
	public void pullingDownFetchesTheListAgain() throws Exception {
		open();
		// SwipeRefreshLayout keeps its listener in this private field, and calling it does what a
		// pull-down would.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swiperefresh))).onRefresh();
		waitFor(() -> answers() == 3);
		assertEquals(3, requests.stream().filter(r -> r.equals("/api/flupdater/applist?id=" + DEVICE_ID)).count());
	}

	@Test
	public void longPressOnTheToolbarShowsTheAndroidId() throws Exception {
		open();
		activity.findViewById(R.id.toolbar).performLongClick();
		assertEquals("Android ID", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(DEVICE_ID, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void anAppThatMustBeUpdatedIsInstalledAfterTheUpdateDialog() throws Exception {
		open();
		CompletableFuture<Void> served = new CompletableFuture<>();
		// This path is more specific than /apk/, so it serves the Maps APK itself and holds the
		// answer until served completes, or for at most five seconds so the server thread is not
		// left blocked.
		server.createContext("/apk/maps-2.0.apk", exchange -> {
			served.completeOnTimeout(null, 5, TimeUnit.SECONDS).join();
			answer(exchange, "PK");
		});
		// The forced update of Maps raises the Update dialog once the list arrives.
		confirm("Update");
		assertNull("OK waited for the download", shadowOf(activity).peekNextStartedActivityForResult());
		served.complete(null);
		Intent install = started();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("Maps", install.getStringExtra("appName"));
	}

	@Test
	public void anAppInstalledTwiceHasItsOlderPackageUninstalled() throws Exception {
		// Notes lists two packages and both are installed: the current one at 1.0 by ServerTest
		// and the old one at 0.9 below.
		list = "{'payload': {'Notes': {'packageInfo': {'packageName': ['com.example.notes', 'com.example.notes.old']}, '1.0': {'apkLink': '@/apk/notes-1.0.apk'}}}}";
		install("com.example.notes.old", "0.9");
		open();
		confirm("No longer supported");
		Intent uninstall = started();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.example.notes.old", uninstall.getDataString());
	}

	@Test
	public void backFromTheInstallerFetchesAgainAndCancelsTheNotification() throws Exception {
		// The job notifies Notes and Maps and brings the answer count to 1, so open() waits for 3
		// and the installer's return waits for 4.
		runJob();
		assertEquals(2, shown().size());
		open();
		// Reports the installer's return for Notes, with AppInstalled's ordinal as the request
		// code.
		activity.onActivityResult(AppsView.RESULTCODE.AppInstalled.ordinal(), Activity.RESULT_OK, new Intent().putExtra("appName", "Notes"));
		waitFor(() -> answers() == 4);
		assertEquals(List.of("Maps"), new ArrayList<>(shown().keySet()));
	}

	@Test
	public void screenOnSchedulesTheUpdateJob() throws Exception {
		open();
		JobScheduler scheduler = context.getSystemService(JobScheduler.class);
		// Opening alone schedules nothing; only the screen-on broadcast, delivered by idling the
		// main looper, does.
		assertTrue(scheduler.getAllPendingJobs().isEmpty());
		context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UpdateService.class.getName(), scheduler.getAllPendingJobs().get(0).getService().getClassName());
	}
}
