/*
 * Runs the update job twice against the local server and checks the notifications it leaves and
 * where tapping one leads. It also checks that the job finishes and is scheduled again.
 */
package dk.fl.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;

import dk.fl.update.updateservice.UpdateService;

import java.util.Map;

import org.junit.Test;

public class UpdateServiceTest extends ServerTest {
	@Test
	public void jobNotifiesEachAppWithAnUpdateOnceAndRunsAgain() throws Exception {
		// Keys are titles and values are "channel: text", as shown() builds them; with the default
		// list Notes gets the optional channel and Maps the forced one.
		Map<String, String> expected = Map.of("Notes", "UpdateService: Notes has an update",
				"Maps", "ForcedUpdateService: Maps needs to be updated to continue");
		UpdateService service = runJob();
		assertTrue(requests.contains("/api/flupdater/applist?id=" + DEVICE_ID));
		assertEquals(expected, shown());
		Notification notification = context.getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
		assertEquals(AppsView.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(service).getIsJobFinished());
		assertEquals(UpdateService.class.getName(), context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getService().getClassName());

		// Notes must now be updated, but its notification is still shown and is not posted again.
		list = APPS.replace("notes-1.1.apk'", "notes-1.1.apk', 'force': true");
		runJob();
		// Comparing the whole map also proves that no extra notification appeared.
		assertEquals(expected, shown());
	}
}
