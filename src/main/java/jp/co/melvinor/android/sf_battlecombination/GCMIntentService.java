/*
 * Handles Cloud Messaging events on the service side. Registration, unregistration and error ids
 * each go to Unity through CaplinkPushForAndroidPlugin.notify, under a callback name for each
 * event. An incoming message is shown as a system notification that opens UnityPlayerActivityIAB.
 * The same message text is then passed to Unity.
 */
package jp.co.melvinor.android.sf_battlecombination;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import jp.co.melvinor.iab.library.proxy.UnityPlayerActivityIAB;

public class GCMIntentService extends GCMBaseIntentService {
	private static final String TAG = "GCMIntentService";
    
	public GCMIntentService(){
	}
	
    @Override
    protected void onRegistered(Context context, String regId) {
    	Log.d(TAG, String.format("onRegistered: regId=%s", regId));
    	CaplinkPushForAndroidPlugin.notify("OnRegistered", regId);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
    	Log.d(TAG, String.format("onUnregistered: regId=%s", regId));
    	CaplinkPushForAndroidPlugin.notify("OnUnregistered", regId);
    }

    @Override
    protected void onError(Context context, String errorId) {
    	Log.d(TAG, String.format("onError: errorId=%s", errorId));
		CaplinkPushForAndroidPlugin.notify("OnError", errorId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// The text comes only from the "message" extra; if that extra is missing this is null, and
		// null becomes the ticker, the title and the Unity payload.
		String message = intent.getStringExtra("message");
		Log.d(TAG, String.format("onMessage: message=%s", message));
		
		Intent notificationIntent = new Intent(context, UnityPlayerActivityIAB.class);
		// The request code and flags are both 0, so this returns the same kind of pending intent
		// for every message.
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
																0,
																notificationIntent,
																0);
		Resources resource = context.getResources();
		// Both icons are looked up by resource name at run time; getIdentifier returns 0 when a
		// name is not found.
		Bitmap largeicon = BitmapFactory.decodeResource(resource, resource.getIdentifier("app_icon", "drawable", context.getPackageName()));
		int siconid = resource.getIdentifier("ic_stat_notify_msg", "drawable", context.getPackageName());
		Notification notification = new Notification.Builder(context).setSmallIcon(siconid).setLargeIcon(largeicon).setTicker(message)
				.setContentTitle(message)
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				.getNotification();

		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The id is fixed at 1, so each new message replaces the previous notification instead of
		// adding another one.
		nm.notify(1, notification);
		
		// Unity is told after the notification is posted; the notification appears even when no
		// Unity object has been set.
		CaplinkPushForAndroidPlugin.notify("OnMessage", message);
	}
}
