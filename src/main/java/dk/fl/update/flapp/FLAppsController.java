/*
 * Fetches, from an update server, the list of apps for one id and reports each to an
 * AppsModel.OnUpdateCallback. The instance method passes its stored context and id to the static
 * GetUpdates, which builds its own Volley queue, sends a GET request and turns each key of the
 * reply's "payload" object into an App. A good reply calls OnUpdate once per app before
 * OnFinished. A network failure skips OnStart and OnUpdate and only calls OnFinished.
 */
package dk.fl.update.flapp;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import dk.fl.update.App;
import dk.fl.update.AppsController;
import dk.fl.update.AppsModel;
import dk.fl.update.AppsView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FLAppsController extends AppsController
{
	/**
	 * Sent to the server as the id query parameter of the app-list request.
	 */
	final String id;

	public FLAppsController(AppsModel model, AppsView view, Context context, String id)
	{
		super(model, view, context);
		this.id = id;
	}

	private List<App> AppsFromJson(JSONObject j) throws JSONException
	{
		return AppsFromJson(context,j);
	}

	/**
	 * Each top-level key of j is an app name and must map to a nested object, from which App is
	 * built. If any value is not an object, the JSONException ends the whole parse. An empty
	 * object gives an empty list.
	 */
	private static List<App> AppsFromJson(Context context,JSONObject j) throws JSONException
	{
		List<App> r = new ArrayList<>();

		for (Iterator<String> iterator = j.keys(); iterator.hasNext();)
		{
			String appName = iterator.next();
			r.add(new App(context, appName, j.getJSONObject(appName)));
		}

		return r;
	}

	@Override
	public void GetUpdates(AppsModel.OnUpdateCallback callback)
	{
		GetUpdates(context,id,callback);
	}

	public static void GetUpdates(Context context, String id, AppsModel.OnUpdateCallback callback)
	{
		// A new queue is made and started on every call, and both listeners stop it, so it lives
		// for this one request.
		final RequestQueue requestQueue = new RequestQueue(new DiskBasedCache(context.getCacheDir(), 22), new BasicNetwork(new HurlStack()));
		requestQueue.start();
		// The server base comes from the system property dk.fl.update.server, falling back to the
		// built-in default; id "abc" gives ".../api/flupdater/applist?id=abc".
		String url = String.format("%1$s/api/flupdater/applist?id=%2$s", System.getProperty("dk.fl.update.server", "https://updates.example"), id);

		Log.d("FLAppsModel","Calling frontend");

		requestQueue.add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>()
		{
			@Override
			public void onResponse(JSONObject j)
			{
				Log.d("FLAppsModel","onResponse");

				List<App> updates = new ArrayList<>();
				// OnStart comes first, so that an OnError on a parse failure stands; OnFinished
				// still follows, with no updates.
				callback.OnStart();
				try
				{
					updates = FLAppsController.AppsFromJson(context, j.getJSONObject("payload"));
				}
				catch (JSONException e)
				{
					callback.OnError();
					e.printStackTrace();
				}

				// After a parse failure, updates is still the empty list from above, so no
				// OnUpdate calls are made.
				for (App u : updates)
					callback.OnUpdate(u);
				requestQueue.stop();
				callback.OnFinished();
			}
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// An HTTP or network failure gives neither OnStart nor OnError, only OnFinished,
				// so callers can still rely on completion.
				Log.d("FLAppsModel","onError: "+error);
				requestQueue.stop();
				callback.OnFinished();
			}
		}));
	}
}
