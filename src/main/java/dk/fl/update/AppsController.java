/*
 * Drives the update screen: Update asks the subclass's GetUpdates to refill the shared AppsModel,
 * then prompts for at most one uninstall or forced install. The prompts start the uninstaller or
 * installer with an AppsView.RESULTCODE ordinal as request code, and AppsView answers those
 * results by calling Update again, so remaining problems are handled one per round. installApp
 * downloads over the network and must run off the UI thread. installApp and forceInstallApp post
 * their dialogs to the UI thread through appsView.
 */
package dk.fl.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

public abstract class AppsController {
	final String TAG = "AppsController";

	protected final AppsModel appsModel;
	protected final AppsView appsView;
	protected final Context context;
	/**
	 * Kept so the next check can close a forced-update dialog that is still open before it
	 * possibly opens another.
	 */
	protected AlertDialog forceInstallAppDialog = null;

	public AppsController(AppsModel model, AppsView view, Context applicationContext) {
		appsModel = model;
		appsView = view;
		context = applicationContext;
	}

	public void uninstallPackage(final String packageName) {

		// If the package is not installed, NameNotFoundException is caught and no dialog appears.
		PackageManager packageManager = context.getPackageManager();
		try {
			final String versionName = packageManager.getPackageInfo(packageName, 0).versionName;
			final String realPackageName = packageManager.getPackageInfo(packageName, 0).packageName;
			AlertDialog.Builder builder = new AlertDialog.Builder(appsView, android.R.style.Theme_Material_Dialog_Alert)
					.setTitle("No longer supported")
					.setCancelable(false)
					.setMessage("Version " + versionName + " of " + realPackageName + " is no longer supported.\nPlease press 'Remove' on the next screen.")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Uri packageURI = Uri.parse("package:" + packageName);
							Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
							// The request code brings control back to AppsView.onActivityResult,
							// which reruns Update.
							appsView.startActivityForResult(uninstallIntent, AppsView.RESULTCODE.AppUninstalled.ordinal());
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert);
			builder.show();
		}
		catch (PackageManager.NameNotFoundException e) {
		}
	}

	private void checkIllegalApps() {
		if(forceInstallAppDialog != null) {
			forceInstallAppDialog.cancel();
			forceInstallAppDialog = null;
		}

		Log.i(TAG, "checkIllegalApps");
		// Stops at the first app that needs action, so one dialog is raised per run; for the same
		// app a duplicate installation takes priority over a forced update.
		for(int i=0; i<appsModel.getCount(); i++) {
			PackageVersion illegalApp = ((App)appsModel.getItem(i)).getOldestOfTwiceInstalled();
			if(illegalApp != null) {
				Log.d(TAG, "checkIllegalApps: Illegal app found");
				// The older of the two installations is the one offered for removal.
				uninstallPackage(illegalApp.packageName);
				return;
			}

			if(((App)appsModel.getItem(i)).forceUpdate()) {
				Log.d(TAG, "checkIllegalApps: ForceUpdate!");
				forceInstallApp(((App)appsModel.getItem(i)));
				return;
			}
		}
	}

	public void Update() {
		GetUpdates(new AppsModel.OnUpdateCallback() {
			@Override
			public void OnUpdate(App app) {
				appsModel.apps.add(app);
			}

			@Override
			public void OnStart() {
				// Clearing on start and adding per app rebuilds the list from scratch on every
				// Update.
				appsModel.apps.clear();
			}

			@Override
			public void OnError() {
				Log.d(TAG, "Update() OnError");
			}

			@Override
			public void OnFinished() {
				checkIllegalApps();
				appsModel.notifyDataSetChanged();
			}
		});
	}

	abstract public void GetUpdates(AppsModel.OnUpdateCallback OnUpdate);

	public void installApp(final App app) {
		Log.i("FLAppsController", "Installing new version of app: " + app.appName);
		// Reference comparison works because getInstalledVersion returns the very Version object
		// from the list when the installed version string is listed.
		if (app.getNewestVersion() == app.getInstalledVersion()) {
			Log.d("FLAppsController", "installApp: Is already newest");
			return;
		}

		// Blocking download; a null result means it failed.
		File apk = appsModel.getAPK(app.getNewestVersion());
		if (apk == null) {
			Log.d("FLAppsController", "Download failed. File was null");
			final AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
			// The dialog is built and shown on the UI thread because this method runs on a worker
			// thread.
			appsView.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					builder.setTitle("Error")
							.setCancelable(false)
							.setMessage(app.appName + " failed to install, and might not work! Try again, or contact Example Corp IT")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			});
		}
		else {
			Log.d("FLAppsController", "Downloaded, now install");
			String lastPart = "";
			// The temp file ends in .apk, so the extension looked up is apk; a name with no dot,
			// or only a leading dot, leaves it empty.
			int i = apk.getName().lastIndexOf('.');
			if (i > 0) {
				lastPart = apk.getName().substring(i + 1);
			}
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(lastPart);
			if (mimeType == null) mimeType = "*/*";
			Log.d("FLAppsController", "Mimetype: " + mimeType);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Lets the activity that handles the view intent read the content URI served by
			// FileProvider.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// The authority must match a FileProvider declared with this suffix, or getUriForFile
			// throws.
			Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".apkFileProvider", apk);
			intent.setDataAndType(fileUri, mimeType);
			intent.putExtra("appName", app.appName);
			appsView.startActivityForResult(intent, AppsView.RESULTCODE.AppInstalled.ordinal());
			Log.d("FLAppsController", "Started activity");
		}
	}

	public void forceInstallApp(final App app) {
		Log.i("FLAppsModel", "forceInstallApp: " + app.appName);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
		appsView.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				builder.setTitle("Update")
						.setCancelable(false)
						.setMessage(app.appName + " is too old and need to be updated!\nPlease press 'Ok' on the next screen.")
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// installApp downloads over the network, so it runs on a new
								// thread rather than in the click handler.
								Thread updateThread = new Thread(new Runnable() {
									@Override
									public void run() {
										installApp(app);
									}
								});
								updateThread.start();
							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert);
				forceInstallAppDialog = builder.create();
				forceInstallAppDialog.show();
			}
		});
	}

	public AppsModel getAppsModel() {
		return appsModel;
	}
}
