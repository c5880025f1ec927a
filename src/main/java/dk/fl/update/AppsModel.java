/*
 * List adapter over the apps loaded by the controller, which fills the shared apps list directly,
 * and downloader of APK files for installApp. Each row shows the app name, the installed version
 * and the target version, with the target in bold when the two differ. OnUpdateCallback is how
 * GetUpdates reports: the shown callers treat OnStart as a reset, OnUpdate as one loaded app and
 * OnFinished as the end of a run.
 */
package dk.fl.update;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppsModel extends BaseAdapter implements Adapter {
	final String TAG = "AppsModel";

	protected final List<App> apps;
	protected final Context context;

	public AppsModel(Context applicationContext) {
		apps = new ArrayList<>();
		context = applicationContext;
	}

	@Override
	public int getCount() {
		if(apps != null) {
			return apps.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private void notifyDataSetChangedAsync() {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		// Reuses a recycled row when the list passes one and inflates a new row otherwise.
		if (itemView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (inflater == null)
				return null;
			itemView = inflater.inflate(R.layout.updatelistitem, parent, false);
		}

		TextView textView = itemView.findViewById(R.id.updatelistitemtextview);
		textView.setText(((App)getItem(position)).appName);

		TextView textViewCurrentVersion = itemView.findViewById(R.id.updatelistitemtextviewcurrentversion);
		// getInstalledVersion and canBeUpdated query PackageManager on each call, so every bind
		// reads the device's current state.
		textViewCurrentVersion.setText(((App)getItem(position)).getInstalledVersion().version);

		String updateText = ((App)getItem(position)).canBeUpdated() ? "New update: ": "";
		TextView textViewNewestVersion = itemView.findViewById(R.id.updatelistitemtextviewnewestversion);
		textViewNewestVersion.setText(String.format("%s%s", updateText, ((App)getItem(position)).getNewestVersion().version));
		textViewNewestVersion.setTypeface(null, ((App)getItem(position)).canBeUpdated() ? Typeface.BOLD : Typeface.NORMAL);

		return itemView;
	}

	public File getAPK(Version v) {
		try {
			return downloadFile(v.apkLink);
		} catch (IOException e) {
			Log.d("getAPK", Arrays.toString(e.getStackTrace()));
			// Null tells installApp to show its download error dialog.
			return null;
		}
	}

	private File downloadFile(String fileURL) throws IOException  {
		URL url = new URL(fileURL);
		Log.d(TAG, "Getting new app from: " + fileURL);
		// The length is only logged; the body is read through a second connection from openStream.
		int contentLength = url.openConnection().getContentLength();
		Log.d(TAG, "Content length: " + contentLength);
		// The length is -1 when the server sends none, so the stream is read to its end.
		ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
		try (DataInputStream dip = new DataInputStream(url.openStream())) {
			byte[] buffer = new byte[8192];
			for (int n; (n = dip.read(buffer)) != -1; )
				fileBytes.write(buffer, 0, n);
		}
		// createTempFile gives a unique name ending in .apk, which installApp relies on to pick
		// the MIME type.
		File f = File.createTempFile("tempApp", ".apk");
		try (DataOutputStream dop = new DataOutputStream(new FileOutputStream(f))) {
			dop.write(fileBytes.toByteArray());
			dop.flush();
		}
		Log.d(TAG, "Saved file");

		return f;
	}

	public interface OnUpdateCallback {
		void OnUpdate(App app);
		void OnStart();
		void OnError();
		void OnFinished();
	}
}
