/*
 * On its first broadcast, registers itself for screen-on broadcasts and schedules the update job;
 * the receiverStarted flag stops later broadcasts to this same instance from doing either again.
 */
package dk.fl.update.updateservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class StartServiceReceiver extends BroadcastReceiver
{
	boolean receiverStarted = false;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("StartServiceReceiver","onReceive");
		if (!receiverStarted)
		{
			context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_ON));
			Log.d("StartServiceReceiver","ScheduleJob");
			Util.scheduleJob(context);
			receiverStarted = true;
		}
	}
}
