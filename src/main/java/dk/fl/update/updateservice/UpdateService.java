/*
 * Runs as a scheduled job that schedules its own next run, fetches this device's app list using
 * its Android ID, and posts one ongoing notification per app that must or can be updated.
 * Notification IDs are kept per app name in static state, so later runs reuse the same ID. A
 * notification already active under that ID is not posted again. The job reports completion only
 * from the fetch's OnFinished callback.
 */
package dk.fl.update.updateservice;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import dk.fl.update.App;
import dk.fl.update.AppsModel;
import dk.fl.update.AppsView;
import dk.fl.update.R;
import dk.fl.update.flapp.FLAppsController;

import java.util.ArrayList;
import java.util.List;

public class UpdateService extends JobService
{
	final String TAG = "UpdateService";
	private static final String CHANNEL_ID = "UpdateService";
	private static final String FORCED_CHANNEL_ID = "ForcedUpdateService";
	/**
	 * Hands out notification IDs from 0 upward; like notificationIds, it is static and shared by
	 * every service instance in the process.
	 */
	static int nextNotificationID = 0;

	class UpdateNotificationID
	{
		public String appName;
		public int notificationID;
	}

	/**
	 * Entries are only ever added, so an app name keeps its ID for the life of the process; static
	 * so CancelNotification can use it without a service instance.
	 */
	private static final List<UpdateNotificationID> notificationIds = new ArrayList<>();

	/**
	 * Cancels every notification recorded under appName; an app never notified in this process has
	 * no entry, so nothing is cancelled.
	 */
	public static void CancelNotification(Context context, String appName)
	{
		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		for (UpdateNotificationID id : notificationIds)
		{
			if (id.appName.equals(appName))
				notificationManager.cancel(id.notificationID);
		}
	}

	@Override
	public boolean onStartJob(final JobParameters params)
	{
		Log.d(TAG, "onStartJob!");

		Intent myService = new Intent(getApplicationContext(), FLAppsController.class);
		getApplicationContext().startService(myService);
		// Schedules the next run through Util before fetching, so the next run is queued whatever
		// this run's result.
		Util.scheduleJob(getApplicationContext());

		FLAppsController.GetUpdates(this, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), new AppsModel.OnUpdateCallback()
		{
			@Override
			public void OnStart()
			{
				Log.d(TAG, "OnStart");
			}

			@Override
			public void OnUpdate(App update)
			{
				Log.d(TAG, "OnUpdate: " + update.appName);

				// Channels exist only from API 26; creating a channel that already exists keeps
				// its current importance, so repeating this per update does not reset user
				// settings.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					NotificationManager notificationManager = getSystemService(NotificationManager.class);

					NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW);
					channel.setDescription(getString(R.string.channel_description));
					notificationManager.createNotificationChannel(channel);

					NotificationChannel forcedChannel = new NotificationChannel(FORCED_CHANNEL_ID, getString(R.string.forced_channel_name), NotificationManager.IMPORTANCE_HIGH);
					forcedChannel.setDescription(getString(R.string.forced_channel_description));
					notificationManager.createNotificationChannel(forcedChannel);
				}

				NotificationCompat.Builder builder;
				// Forced updates use the high-importance channel at max priority, plain updates
				// the low one with alert-once; an app that is neither gets no notification and no
				// ID.
				if (update.forceUpdate())
				{
					builder = new NotificationCompat.Builder(UpdateService.this, FORCED_CHANNEL_ID);
					builder.setContentText(update.appName+" needs to be updated to continue");
					builder.setPriority(NotificationCompat.PRIORITY_MAX);
				}
				else if (update.canBeUpdated())
				{
					builder = new NotificationCompat.Builder(UpdateService.this, CHANNEL_ID);
					builder.setContentText(update.appName+" has an update");
					builder.setPriority(NotificationCompat.PRIORITY_LOW);
					builder.setOnlyAlertOnce(true);
				}
				else
					return;

				builder.setSmallIcon(R.mipmap.fl_updater_logo);
				builder.setContentTitle(update.appName);
				// Ongoing, so the user cannot swipe it away; it goes away through
				// CancelNotification.
				builder.setOngoing(true);

				NotificationManagerCompat notificationManager = NotificationManagerCompat.from(UpdateService.this);
				UpdateNotificationID notificationID = null;

				// Reuses the ID already given to this app name; otherwise the next counter value
				// is taken. For example, apps A then B get 0 and 1, and A keeps 0 on later runs.
				for (UpdateNotificationID n : notificationIds)
				{
					if (n.appName.equals(update.appName))
					{
						notificationID = n;
						Log.d(TAG, "OnUpdate: Reusing notificationID for " + notificationID.appName);
						break;
					}
				}

				if (notificationID == null)
				{
					notificationID = new UpdateService.UpdateNotificationID();
					notificationID.appName = update.appName;
					notificationID.notificationID = nextNotificationID++;
					Log.d(TAG, "OnUpdate: Creating notification-id for " + notificationID.appName);
					notificationIds.add(notificationID);
				}

				NotificationManager systemNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// If a notification with this ID is already shown, notificationID is cleared so
				// nothing is posted, which keeps each run from posting the same update again.
				for (StatusBarNotification n : systemNotificationManager.getActiveNotifications())
				{
					if (n.getId() == notificationID.notificationID)
					{
						Log.d(TAG, "OnUpdate: Notification for " + notificationID.appName + " already shown");
						notificationID = null;
						break;
					}
				}

				Intent notificationIntent = new Intent(UpdateService.this, AppsView.class);
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				// Request code 0 for every app means all notifications share one PendingIntent,
				// which opens AppsView in a fresh task.
				PendingIntent intent = PendingIntent.getActivity(UpdateService.this, 0, notificationIntent, 0);
				builder.setContentIntent(intent);

				if (notificationID != null)
				{
					Log.d(TAG,"OnUpdate: Showing notification for "+notificationID.appName);
					notificationManager.notify(notificationID.notificationID, builder.build());
				}
			}

			@Override
			public void OnError()
			{
				Log.d(TAG, "OnError");
			}

			@Override
			public void OnFinished()
			{
				Log.d(TAG, "Finished job!");
				// false: no retry is asked for, since the next run was already scheduled in
				// onStartJob.
				jobFinished(params,false);
			}
		});

		// true: the work goes on asynchronously until OnFinished calls jobFinished.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params)
	{
		Log.d(TAG, "onStopJob!");
		// true asks the system to reschedule the job when it is stopped before finishing.
		return true;
	}
}
