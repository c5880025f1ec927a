/*
 * Lets another app ask how a package stands, by sending an intent of type text/plain whose data
 * string is the package name, and returns the answer as the activity's result code.
 */
package dk.fl.update;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import dk.fl.update.flapp.FLAppsController;

public class UpdateCheck extends Activity {
	private final String TAG = "UpdateCheck";

	public static final int UPDATE_FAILED = 1;
	public static final int UPDATE_OK = 2;
	public static final int UPDATE_OPTIONAL = 3;
	public static final int UPDATE_FORCED = 4;
	public static final int UPDATE_MISSING = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		// UPDATE_FAILED is the default result if nothing below changes it.
		setResult(UPDATE_FAILED, intent);
		if(intent.getType() == null || !intent.getType().equals("text/plain")) {
			Log.d(TAG, "Wrong intent");
			finish();
		}
		else {
			Log.d(TAG, "Intent type was text/plan, and looking for " + intent.getDataString());
			final String androidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			FLAppsController.GetUpdates(this, androidID, new AppsModel.OnUpdateCallback() {
				@Override
				public void OnUpdate(App app) {
					Log.d(TAG, "OnUpdate");
					// Apps that do not list the requested package leave the result as OnStart set
					// it.
					if(!app.GetPackageNames().contains(intent.getDataString())) {
						return;
					}
					Log.d(TAG, "OnUpdate on right package");
					if(app.forceUpdate()) {
						setResult(UPDATE_FORCED, intent);
					}
					else if(app.canBeUpdated()) {
						setResult(UPDATE_OPTIONAL, intent);
					}
					else {
						setResult(UPDATE_OK, intent);
					}
				}

				@Override
				public void OnStart() {
					Log.d(TAG, "OnStart");
					// Stays UPDATE_MISSING when no loaded app lists the package.
					setResult(UPDATE_MISSING, intent);
				}

				@Override
				public void OnError() {
					Log.d(TAG, "OnError");
					setResult(UPDATE_FAILED);
				}

				@Override
				public void OnFinished() {
					Log.d(TAG, "OnFinished");
					// Finishing delivers the last result set to the caller.
					finish();
				}
			});
		}

		setContentView(R.layout.activity_updatecheck);
	}
}
