package dk.fl.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (README): opens AppsView on Robolectric as a phone would, for the device whose Android
 * ID and installed packages (name:version,...) -Ddevice.id and -Ddevice.packages give, against the
 * update server that -Ddk.fl.update.server names. Prints the list's rows and any dialog, and saves
 * the screen to target/screen.png. The test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("device.id"));
		for (String installed : System.getProperty("device.packages", "").split(",")) {
			if (installed.contains(":"))
				ServerTest.install(installed.split(":")[0], installed.split(":")[1]);
		}
		AppsView activity = Robolectric.buildActivity(AppsView.class).setup().get();
		ServerTest.waitFor(() -> ServerTest.answers() == 2);

		System.out.println("Android ID " + System.getProperty("device.id") + ", " + activity.getTitle() + ":");
		for (String row : AppsViewTest.rows(activity))
			System.out.println("  " + row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());

		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream png = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("Screen: target/screen.png");
	}
}
