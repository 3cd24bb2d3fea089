package jp.co.melvinor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import jp.co.melvinor.android.sf_battlecombination.GCMIntentService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.co.melvinor.iab.library.proxy.UnityPlayerActivityIAB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's and the device's side for the tests and the example: the activity started as Android
 * starts it, the messages the Unity stand-in received, a wait for work that the plug-in does on its
 * threads, and what the device delivers (a Bluetooth device found, Play's billing service, GCM).
 */
public final class UnityHost {
	private UnityHost() {
	}

	/** Starts the app's launcher activity, as the home screen does. */
	public static ActivityController<UnityPlayerActivityIAB> launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails unless the manifest's launcher is UnityPlayerActivityIAB, so the tests start the
		// app the way the home screen does.
		if (launch == null || !UnityPlayerActivityIAB.class.getName().equals(launch.getComponent().getClassName())) {
			fail("UnityPlayerActivityIAB is not the launcher activity: " + launch);
		}
		// setup() takes the activity through create, start and resume.
		return Robolectric.buildActivity(UnityPlayerActivityIAB.class, launch).setup();
	}

	/** "gameObject.method(message)" for each UnitySendMessage so far. */
	public static List<String> messages() {
		List<String> messages = new ArrayList<String>();
		// Each UnitySendMessage shows up as a log entry under the tag "Unity".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Runs the main looper until the condition holds, failing after five seconds. */
	public static void await(String what, BooleanSupplier condition) {
		// The deadline is 5000 ms. Each pass runs pending main-thread work, checks the condition,
		// then sleeps 10 ms so the plug-in's threads can progress.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and keeps waiting until the deadline.
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	public static void awaitMessage(String message) {
		await(message, () -> messages().contains(message));
	}

	/** Discovery finds a device: the broadcast that Android sends. */
	public static BluetoothDevice deviceFound(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		// Idling runs the registered receivers before the device is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return device;
	}

	/** The device's Play Store: its billing service binding answers with this service. */
	public static void bindBillingService(IBinder service) {
		// Robolectric answers any bindService for this component with the given binder.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), service);
	}

	/** Google's services deliver a GCM intent to the app's receiver, which hands it to GCMIntentService. */
	public static void deliverGcm(Intent gcm) {
		// GCM broadcasts are addressed by the app's package as a category, so the receiver only
		// matches with it added.
		RuntimeEnvironment.getApplication().sendBroadcast(gcm.addCategory(RuntimeEnvironment.getApplication().getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		// The receiver starts GCMIntentService. handleIntent then runs the intent synchronously on
		// the test thread.
		Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (!GCMIntentService.class.getName().equals(forwarded.getComponent().getClassName())) {
			fail("GCM intent handed to " + forwarded.getComponent());
		}
		Robolectric.buildIntentService(GCMIntentService.class, forwarded).create().handleIntent();
	}
}
