/*
 * Schedules UpdateService under the fixed job id 0 to run between one and three seconds from now;
 * scheduling again with the same id replaces the pending job, so only one stays queued.
 */
package dk.fl.update.updateservice;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public class Util
{
	public static void scheduleJob(Context context)
	{
		final ComponentName serviceComponent = new ComponentName(context, UpdateService.class);
		JobInfo.Builder builder = new JobInfo.Builder(0, serviceComponent);
		builder.setMinimumLatency(1 * 1000); // wait at least
		builder.setOverrideDeadline(3 * 1000); // maximum delay
		JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
		jobScheduler.schedule(builder.build());
	}
}
