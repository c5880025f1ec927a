/*
 * Main activity: it creates the controller with a model bound to its list and reloads updates on
 * create, on resume, on pull-to-refresh and after the installer or uninstaller returns. Tapping a
 * row installs that app's target version on a worker thread. For its lifetime it registers a
 * screen-on receiver, and a long press on the toolbar shows the device's Android ID.
 */
package dk.fl.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toolbar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dk.fl.update.flapp.FLAppsController;
import dk.fl.update.updateservice.StartServiceReceiver;
import dk.fl.update.updateservice.UpdateService;

public class AppsView extends Activity {
	final String TAG = "AppsView";

	protected SwipeRefreshLayout swipeRefresh;
	AppsController appsController;

	public void setRefreshing(final Boolean refreshing) {
		// Posted to the UI thread so worker threads can toggle the spinner.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(refreshing);
			}
		});
	}

	/**
	 * Ordinals serve as request codes, so reordering entries changes which code means what.
	 */
	enum RESULTCODE {
		AppInstalled,
		AppUninstalled
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both results reload the list, which lets the controller raise the next pending prompt.
		switch(RESULTCODE.values()[requestCode]) {
			case AppInstalled:
				Log.d(TAG, "onActivityResult: Installed App");
				appsController.Update();
				if(data != null) {
					UpdateService.CancelNotification(this, data.getStringExtra("appName"));
				}
				else {
					Log.d(TAG, "onActivityResult: Intent was null!");
				}
				break;
			case AppUninstalled:
				Log.d(TAG, "onActivityResult: Uninstalled App");
				appsController.Update();
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on resume picks up installs or removals made outside the app.
		appsController.Update();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		// The activity serves as both view and context of the controller.
		appsController = new FLAppsController(new AppsModel(this), this, this, android_id);
		setContentView(R.layout.activity_main);
		getWindow().setStatusBarColor(Color.BLACK);

		Toolbar toolbar = findViewById(R.id.toolbar);

		ListView lv = findViewById(R.id.updatesList);

		swipeRefresh = findViewById(R.id.swiperefresh);

		toolbar.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(AppsView.this);
				builder.setMessage(android_id)
						.setTitle("Android ID");
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;
			}
		});

		lv.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id)
			{
				// installApp blocks on the download, so it runs off the UI thread between turning
				// the spinner on and off.
				new Thread(new Runnable() {
					@Override
					public void run() {
						setRefreshing(true);
						appsController.installApp((App)appsController.getAppsModel().getItem(position));
						setRefreshing(false);
					}
				}).start();
			}
		});

		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(startServiceReceiver, filter);

		lv.setAdapter(appsController.getAppsModel());
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				setRefreshing(true);
				appsController.Update();
				setRefreshing(false);
			}
		});

		appsController.Update();

	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(startServiceReceiver);
		super.onDestroy();
	}

	final StartServiceReceiver startServiceReceiver = new StartServiceReceiver();
}
