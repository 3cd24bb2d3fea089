/*
 * Relays Google Cloud Messaging registration between the Unity game and Android through static
 * state shared by every caller. setListener stores the sender id and the Unity object name.
 * registerDevice then registers this device under that sender id. notify forwards each result as a
 * Unity message, so setListener has to run before the other two calls.
 */
package jp.co.melvinor.android.sf_battlecombination;

import android.app.Activity;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

public class CaplinkPushForAndroidPlugin {
	private static final String TAG = "CaplinkPushForAndroidPlugin";

	private static String mSenderId;
	/**
	 * While this is null, notify drops messages, so callbacks that arrive before setListener never
	 * reach Unity.
	 */
	private static String mGameObject = null;

	public static void setListener(String senderId, String gameObject) {
		Log.d(TAG, String.format("setListener: senderId=%s gameObject=%s", senderId, gameObject));
		mSenderId = senderId;
		mGameObject = gameObject;
    }
	
	public static String getSenderId() {
		Log.d(TAG, "getSenderId");
	        return mSenderId;
	}
	
	public static void notify(String callback, String message) {
		Log.d(TAG, String.format("notify: callback=%s message=%s", callback, message));
		// Unity receives the message only if a target object has been set; otherwise the call only
		// writes to the log.
		if (mGameObject != null) {
			UnityPlayer.UnitySendMessage(mGameObject, callback, message);
		}
	}

	public static void registerDevice() {
		Activity ctx = UnityPlayer.currentActivity;
		try {            
			Log.d(TAG, "registerDevice Start");
			// Any exception from these device and manifest checks, or from registration, is caught
			// below and only logged, so Unity gets no error callback from here.
			GCMRegistrar.checkDevice(ctx);
			GCMRegistrar.checkManifest(ctx);

			@SuppressWarnings("unused")
			String reg_id = GCMRegistrar.getRegistrationId(ctx);
			// Registration is not finished when this returns; the registration id arrives later in
			// GCMIntentService.onRegistered, which passes it to Unity as "OnRegistered".
			GCMRegistrar.register(ctx, getSenderId());
			Log.d(TAG, "registerDevice End");
		} catch (Exception e) {
			Log.d(TAG, "registerDevice Exception=[" + e + "]");
		}
	}
}
