/*
 * A single Robolectric test that launches the activity through UnityHost and then runs three
 * scenarios in order on that same activity: Bluetooth, billing, push. The device side of each is
 * played through shadows, and the results go to standard output. It asserts little itself, so most
 * failures show up as timeouts in UnityHost.await or as fail calls in UnityHost's helpers.
 */
package jp.co.melvinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.android.vending.billing.InAppBillingServiceStandIn;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.UUID;

import jp.co.melvinor.android.sf_battlecombination.CaplinkPushForAndroidPlugin;
import jp.co.melvinor.iab.library.proxy.UnityPlayerActivityIAB;
import jp.co.melvinor.iab.library.proxy.UnityProxyMelvinorBt;
import jp.co.melvinor.iab.library.proxy.UnityProxyMelvinorIAB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The plug-in as a game runs it: Android starts UnityPlayerActivityIAB, then the game's scripts
 * call the facades of each part, and what Unity receives is printed. Where a job waits on the
 * device, this plays the device's side: a Bluetooth peer, the Play Store, Google's push services.
 * Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * Count of Unity messages already printed; messages pile up across sections, so each print
	 * starts where the previous one stopped.
	 */
	private int printed = 0;

	private void printUnityMessages() {
		List<String> messages = UnityHost.messages();
		for (; printed < messages.size(); printed++) {
			System.out.println("  Unity <- " + messages.get(printed));
		}
	}

	@Test
	public void run() throws Exception {
		ActivityController<UnityPlayerActivityIAB> app = UnityHost.launch();
		System.out.println("Android started " + app.get().getClass().getSimpleName());
		bluetooth();
		billing(app.get());
		push(app.get().getApplication());
		app.destroy();
	}

	private void bluetooth() throws Exception {
		System.out.println("== Bluetooth");
		// Setup comes before the other Bluetooth calls and names the adapter for this player.
		UnityProxyMelvinorBt.Setup("BtManager", "Player1");
		System.out.println("IsBtEnable: " + UnityProxyMelvinorBt.IsBtEnable());
		UnityProxyMelvinorBt.StartBtSearch();
		UnityHost.deviceFound("00:11:22:33:44:01", "Alice");
		// Found devices are numbered in order of discovery from 0, so StartClientConnect(1) below
		// targets this second device.
		BluetoothDevice bob = UnityHost.deviceFound("00:11:22:33:44:02", "Bob");
		printUnityMessages();

		// The peer's end of the connection; the test writes to and reads from the plug-in through
		// this socket's shadow streams.
		BluetoothSocket peer = bob.createRfcommSocketToServiceRecord(UUID.randomUUID());
		UnityProxyMelvinorBt.StartClientConnect(1);
		// The connect runs off the main thread, so the test waits for Unity's success message
		// before writing.
		UnityHost.awaitMessage("BtManager.OnConnectResultSuccess()");
		printUnityMessages();
		UnityProxyMelvinorBt.Write("hello Bob");
		// "hello Bob" is 9 UTF-8 bytes and the plug-in appends a zero byte, so 10 bytes are read
		// and the first 9 are printed.
		byte[] sent = new byte[10];
		shadowOf(peer).getOutputStreamSink().read(sent);
		System.out.println("Bob received: " + new String(sent, 0, 9, StandardCharsets.UTF_8));
		// Messages to the plug-in end with a zero byte; the read happens on the plug-in's thread,
		// hence the await below.
		shadowOf(peer).getInputStreamFeeder().write("hi Player1\0".getBytes(StandardCharsets.UTF_8));
		UnityHost.await("Bob's answer", UnityProxyMelvinorBt::IsReadExist);
		System.out.println("GetRead: " + UnityProxyMelvinorBt.GetRead());
		UnityProxyMelvinorBt.Destroy();
	}

	private void billing(Activity activity) throws Exception {
		System.out.println("== In-app billing");
		InAppBillingServiceStandIn store = new InAppBillingServiceStandIn(activity);
		store.addProduct("coins100", "\uffe5120");
		store.addProduct("coins500", "\uffe5480");
		UnityHost.bindBillingService(store);
		// A fresh RSA public key in X.509 encoding, Base64 without line breaks, which is the form
		// IabHelper decodes.
		String publicKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		UnityProxyMelvinorIAB.Setup(publicKey, "ShopManager");
		// Billing setup finishes only once the bound service connects, so the test waits for Unity
		// to hear about it.
		UnityHost.awaitMessage("ShopManager.DidFinishedCheckProduct()");
		System.out.println("IsUseInAppBilling: " + UnityProxyMelvinorIAB.IsUseInAppBilling());
		UnityProxyMelvinorIAB.AddProduct("coins100");
		UnityProxyMelvinorIAB.AddProduct("coins500");
		UnityProxyMelvinorIAB.RequestCheckProduct();
		System.out.println("GetProductPrice coins100: " + UnityProxyMelvinorIAB.GetProductPrice("coins100"));
		System.out.println("GetProductPrice coins500: " + UnityProxyMelvinorIAB.GetProductPrice("coins500"));

		UnityProxyMelvinorIAB.Buy("coins100");
		System.out.println("Purchase screen started: " + (shadowOf(activity).getLastIntentSenderRequest() != null));
		System.out.println("The user backs out");
		// With RESULT_CANCELED, IabHelper.handleActivityResult reports -1005 (user cancelled)
		// before it looks at the null data.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
		printUnityMessages();
	}

	private void push(Application application) {
		System.out.println("== Push notifications");
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// Registration needs this package installed; without it, no request is sent.
		shadowOf(application.getPackageManager()).installPackage(gsf);
		// Cleared so that the next started service read below is the registration request.
		shadowOf(application).clearStartedServices();
		CaplinkPushForAndroidPlugin.setListener("123456789", "PushManager");
		CaplinkPushForAndroidPlugin.registerDevice();
		Intent request = shadowOf(application).getNextStartedService();
		System.out.println("Google's services got " + request.getAction() + " for sender " + request.getStringExtra("sender"));
		UnityHost.deliverGcm(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "REG-0001"));
		UnityHost.deliverGcm(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "A new battle is waiting"));
		printUnityMessages();
		NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
		// The push notification is posted under id 1.
		Notification notification = shadowOf(manager).getNotification(1);
		System.out.println("Notification shown: " + notification.extras.getString(Notification.EXTRA_TITLE));
	}
}
