/*
 * Tests the push plug-in end to end under Robolectric. Each test launches the activity and then
 * either checks the REGISTER request sent to the Google services package, or delivers GCM intents
 * through UnityHost.deliverGcm and checks the id stored by GCMRegistrar, the posted notification
 * and the Unity messages. start clears the listener first, so a listener set by an earlier test
 * does not carry into the next one.
 */
package jp.co.melvinor.android.sf_battlecombination;

import static jp.co.melvinor.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gcm.GCMRegistrar;

import java.util.Arrays;
import java.util.Collections;

import jp.co.melvinor.UnityHost;
import jp.co.melvinor.iab.library.proxy.UnityPlayerActivityIAB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CaplinkPushForAndroidPluginTest {
	private final Application application = RuntimeEnvironment.getApplication();
	private ActivityController<UnityPlayerActivityIAB> app;

	@Before
	public void start() {
		CaplinkPushForAndroidPlugin.setListener(null, null);
		app = UnityHost.launch();
	}

	@After
	public void stop() {
		app.destroy();
	}

	/**
	 * registerDevice sends its request only when this package is installed, as the test without it
	 * shows.
	 */
	private void installGoogleServices() {
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(application.getPackageManager()).installPackage(gsf);
	}

	private static Intent registration(String extra, String value) {
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(extra, value);
	}

	private static Intent push(String message) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
	}

	private Notification shownNotification() {
		NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is expected, even after a second push, so each push replaces
		// the one under id 1.
		assertEquals(1, shadowOf(manager).size());
		return shadowOf(manager).getNotification(1);
	}

	@Test
	public void registerDevice_sendsTheRegisterRequestWithTheSenderId() {
		installGoogleServices();
		CaplinkPushForAndroidPlugin.setListener("1234", "Push");
		CaplinkPushForAndroidPlugin.registerDevice();

		Intent request = shadowOf(application).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
		assertEquals("com.google.android.gsf", request.getPackage());
		assertEquals("1234", request.getStringExtra("sender"));
		// The request carries the app's PendingIntent under "app" along with the sender id.
		assertNotNull(request.getParcelableExtra("app", PendingIntent.class));
	}

	@Test
	public void registerDevice_withoutGoogleServices_sendsNothing() {
		CaplinkPushForAndroidPlugin.setListener("1234", "Push");
		CaplinkPushForAndroidPlugin.registerDevice();
		assertNull(shadowOf(application).getNextStartedService());
	}

	@Test
	public void registrationAnswers_reachUnity() {
		CaplinkPushForAndroidPlugin.setListener("1234", "Push");
		UnityHost.deliverGcm(registration("registration_id", "REG-1"));
		assertEquals("REG-1", GCMRegistrar.getRegistrationId(application));
		UnityHost.deliverGcm(registration("unregistered", application.getPackageName()));
		// An "unregistered" answer clears the stored id to an empty string.
		assertEquals("", GCMRegistrar.getRegistrationId(application));
		UnityHost.deliverGcm(registration("error", "SERVICE_NOT_AVAILABLE"));
		// Messages arrive in delivery order; OnUnregistered carries the id that was stored before
		// it was cleared.
		assertEquals(Arrays.asList("Push.OnRegistered(REG-1)", "Push.OnUnregistered(REG-1)", "Push.OnError(SERVICE_NOT_AVAILABLE)"), messages());
	}

	@Test
	public void push_postsANotification_andReachesUnity() {
		CaplinkPushForAndroidPlugin.setListener("1234", "Push");
		UnityHost.deliverGcm(push("Hello"));

		Notification notification = shownNotification();
		assertEquals("Hello", notification.tickerText);
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
		// The icon is the drawable named ic_stat_notify_msg, looked up by name in the app's
		// package.
		assertEquals(application.getResources().getIdentifier("ic_stat_notify_msg", "drawable", application.getPackageName()), notification.icon);
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// Tapping the notification opens UnityPlayerActivityIAB.
		assertEquals(UnityPlayerActivityIAB.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(Collections.singletonList("Push.OnMessage(Hello)"), messages());

		UnityHost.deliverGcm(push("Again"));
		assertEquals("Again", shownNotification().extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void push_beforeSetListener_stillNotifies_butUnityGetsNothing() {
		// Only start's null listener is set, so the notification is posted but Unity gets no
		// message.
		UnityHost.deliverGcm(push("Hello"));
		assertEquals("Hello", shownNotification().extras.getString(Notification.EXTRA_TITLE));
		assertEquals(Collections.emptyList(), messages());
	}
}
