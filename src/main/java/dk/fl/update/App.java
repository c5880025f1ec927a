/*
 * Builds one app's update state from a JSON object whose keys are version strings plus a
 * packageInfo entry listing package names, and checks it against what PackageManager reports
 * installed. The constructor picks the target version once, while getInstalledVersion reads the
 * device again on every call. canBeUpdated, isDeprecated and forceUpdate each call it, so they
 * reflect installs or removals made after construction. getOldestOfTwiceInstalled detects two of
 * the listed packages installed side by side.
 */
package dk.fl.update;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class App {
	final String TAG = "App";

	private final Context context; // For getting installed packages
	public final ArrayList<Version> versions;
	public JSONArray packageNames;
	public final String appName;
	private boolean forceUpdate;
	/**
	 * Index into versions of the target version; it starts at 0, so the first parsed version is
	 * the target until a newer one qualifies.
	 */
	private int updateTo;

	public App(Context context, String appName, JSONObject json) throws JSONException {
		this.appName = appName;
		this.context = context;
		versions = new ArrayList<>();

		for (Iterator<String> it = json.keys(); it.hasNext(); ) {
			String versionKey = it.next();
			if (versionKey.equals("packageInfo")) {
				Log.d(TAG, "JSON: " + json.getJSONObject(versionKey).toString());
				packageNames = json.getJSONObject(versionKey).getJSONArray("packageName");
			}
			else {
				Version version = new Version(versionKey, json.getJSONObject(versionKey));
				versions.add(version);
				// Trace: with keys 1.0, 2.0 (force), 3.0 in that order, 2.0 becomes the target
				// with forceUpdate set, and 3.0 is skipped because a forced target is replaced
				// only by a newer forced version.
				if (version.compareTo(versions.get(updateTo)) > 0) {
					// Always update to newest version.
					// If force is set, must force to this version, but can update to another
					// if that one is newer - must check if current version is forced to enforce.
					if (!forceUpdate || version.force) {
						updateTo = versions.indexOf(version);
						forceUpdate = version.force;
					}
				}
			}
		}
	}

	public Version getInstalledVersion() {
		Version installedVersion = new Version("");
		Log.d(TAG, "Getting installed versions of: " + packageNames);

		try {
			// The first package sets the baseline; an uninstalled package yields an empty version,
			// which versionCompare treats as 0.
			installedVersion.version = getPackageVersion(packageNames.getString(0));
			Log.d(TAG, "Newest installed version: " + installedVersion.version);
		}
		catch (JSONException e) {
			// getString(0) throws JSONException when the array is empty or its first entry is not
			// a string.
			throw new IllegalStateException("No packages to check for installed versions");
		}

		for (int i = 1; i < packageNames.length(); i++) {
			try {
				String version = getPackageVersion(packageNames.getString(i));
				if (installedVersion.compareTo(version) < 0) {
					installedVersion.version = version;
				}
			}
			catch (JSONException e) {
				Log.d(TAG, "getInstalledVersion: JSONException: " + e.getMessage());
			}
		}

		// Returning the listed Version object keeps its force and deprecated flags and lets
		// installApp compare it with == against getNewestVersion.
		for (int i = 0; i < versions.size(); i++) {
			Log.d(TAG, "Version: " + versions.get(i).version);
			if (installedVersion.version.equals(versions.get(i).version)) {
				return versions.get(i);
			}
		}

		Log.d(TAG, "getInstalledVersion: Not found: " + packageNames);
		// An installed version that is not among the JSON keys counts as deprecated, so
		// forceUpdate is true whenever it differs from the target.
		installedVersion.deprecated = true;
		return installedVersion;
	}

	public ArrayList<String> GetPackageNames() {
		ArrayList<String> packages = new ArrayList<>();
		for(int i=0; i<packageNames.length(); i++) {
			try {
				packages.add(packageNames.get(i).toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return packages;
	}

	public Version getNewestVersion() {
		return versions.get(updateTo);
	}

	public boolean canBeUpdated() {
		// Plain string comparison, so any difference, including an installed version newer than
		// the target, reports an update.
		return !getNewestVersion().version.equals(getInstalledVersion().version);
	}

	public boolean isDeprecated() {
		return getInstalledVersion().deprecated;
	}

	public boolean forceUpdate() {
		return (forceUpdate || getInstalledVersion().deprecated) && canBeUpdated();
	}

	private String getPackageVersion(String packageName) {
		PackageManager manager = context.getPackageManager();
		try {
			PackageInfo pi = manager.getPackageInfo(packageName, 0);
			return pi.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "getPackageVersion: Package " + packageName + " not found");
			return "";
		}
	}

	public PackageVersion getOldestOfTwiceInstalled() {
		PackageVersion thisAppVersion = new PackageVersion("");
		PackageVersion thisAppVersionNew = new PackageVersion("");

		for(int i=0; i<packageNames.length(); i++) {
			try {
				String v = getPackageVersion(packageNames.getString(i));
				if(!v.isEmpty()) {
					if(!thisAppVersion.version.isEmpty()) {
						Log.d(TAG, "getOldestOfTwiceInstalled: 2 installations found: ");
						thisAppVersionNew.version = v;
						thisAppVersionNew.packageName = packageNames.getString(i);
						// Returns at the second installed package found; with three installed, the
						// third is never examined.
						return older(thisAppVersion, thisAppVersionNew);
					}
					thisAppVersion.version = v;
					thisAppVersion.packageName = packageNames.getString(i);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Null means at most one of the listed packages is installed.
		return null;
	}

	private PackageVersion older(PackageVersion first, PackageVersion second) {
		// On equal versions the second package is chosen.
		if(first.compareTo(second) >= 0) {
			return second;
		}
		return first;
	}
}
