// Replaces Google's GCM client library (not served by any registry reachable here): the base of
// the app's GCMIntentService, dispatching the intents that Google's services deliver.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	@Override
	protected void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (regId != null) {
				GCMRegistrar.setRegistrationId(context, regId);
				onRegistered(context, regId);
			} else if (intent.getStringExtra("unregistered") != null) {
				String oldId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldId);
			} else if (error != null) {
				// Every error reaches onError here; Google's library instead retries on
				// SERVICE_NOT_AVAILABLE via onRecoverableError.
				onError(context, error);
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
			onMessage(context, intent);
		}
	}
}
