/*
 * Asks UpdateCheck whether a package is up to date, as another app would, and checks the result
 * code it finishes with. With the default list, Mail is OK, Notes optional, Maps forced and an
 * unlisted package missing. A wrong MIME type or a payload that is not an object fails.
 */
package dk.fl.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UpdateCheckTest extends ServerTest {
	/** Asks as another app does, and returns the result that it gets back. */
	int check(String type, String packageName) throws InterruptedException {
		Intent intent = new Intent().setDataAndType(Uri.parse(packageName), type);
		UpdateCheck activity = Robolectric.buildActivity(UpdateCheck.class, intent).setup().get();
		// The answer arrives asynchronously, so this idles the main looper until the activity
		// finishes.
		waitFor(activity::isFinishing);
		return shadowOf(activity).getResultCode();
	}

	@Test
	public void answersWhetherAPackageIsUpToDate() throws Exception {
		assertEquals(UpdateCheck.UPDATE_OK, check("text/plain", "com.example.mail"));
		assertEquals(UpdateCheck.UPDATE_OPTIONAL, check("text/plain", "com.example.notes"));
		assertEquals(UpdateCheck.UPDATE_FORCED, check("text/plain", "com.example.maps"));
		assertEquals(UpdateCheck.UPDATE_MISSING, check("text/plain", "com.example.other"));
	}

	@Test
	public void failsForAWrongIntentType() throws Exception {
		assertEquals(UpdateCheck.UPDATE_FAILED, check("image/png", "com.example.mail"));
	}

	@Test
	public void failsWhenThePayloadIsNotAnObject() throws Exception {
		// Set before the check so that its fetch gets this list.
		list = "{'payload': 'none'}";
		assertEquals(UpdateCheck.UPDATE_FAILED, check("text/plain", "com.example.mail"));
	}
}
