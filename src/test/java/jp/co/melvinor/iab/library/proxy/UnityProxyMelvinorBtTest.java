/*
 * Drives the Bluetooth facade against Robolectric's shadow adapter: Setup and Destroy and the
 * adapter state they restore, discovery, client and host connections, and message exchange.
 * Messages on the wire are UTF-8 and end with a zero byte. GetRead returns one message per call
 * and an empty string when none is waiting. Each test starts with the adapter named "Phone", and
 * teardown calls Destroy before the activity is destroyed.
 */
package jp.co.melvinor.iab.library.proxy;

import static jp.co.melvinor.UnityHost.awaitMessage;
import static jp.co.melvinor.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import jp.co.melvinor.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UnityProxyMelvinorBtTest {
	/**
	 * The default adapter is the one the plug-in uses, so its name and state show what Setup and
	 * Destroy did.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private ActivityController<UnityPlayerActivityIAB> app;

	@Before
	public void start() {
		// A known name, so the restore done by Destroy can be checked.
		adapter.setName("Phone");
		app = UnityHost.launch();
	}

	@After
	public void stop() {
		// Runs even after tests that already called Destroy themselves.
		UnityProxyMelvinorBt.Destroy();
		app.destroy();
	}

	private static String received(InputStream sink, int length) throws IOException {
		byte[] bytes = new byte[length];
		// Loops because a single read may return fewer bytes than asked for; the 6 bytes of
		// "hello" plus the zero byte may arrive in parts.
		for (int read = 0; read < length; ) {
			read += sink.read(bytes, read, length - read);
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void send(BluetoothSocket peer, String message) throws IOException {
		// Appends the zero terminator and waits, because the plug-in reads on its own thread.
		shadowOf(peer).getInputStreamFeeder().write((message + '\0').getBytes(StandardCharsets.UTF_8));
		UnityHost.await("a read of " + message, UnityProxyMelvinorBt::IsReadExist);
	}

	@Test
	public void setupTurnsBluetoothOnAndNamesTheAdapter_destroyRestoresBoth() {
		// Before Setup, the queries report false and GetRead returns an empty string.
		assertFalse(UnityProxyMelvinorBt.IsBtEnable());
		assertFalse(UnityProxyMelvinorBt.StartBtSearch());
		assertEquals("", UnityProxyMelvinorBt.GetRead());

		UnityProxyMelvinorBt.Setup("Bt", "Player1");
		assertTrue(UnityProxyMelvinorBt.IsBtEnable());
		assertEquals("Player1", adapter.getName());

		UnityProxyMelvinorBt.Destroy();
		// Bluetooth was off before Setup, so Destroy turns it off again as well as restoring the
		// name.
		assertEquals("Phone", adapter.getName());
		assertFalse(adapter.isEnabled());
	}

	@Test
	public void destroyLeavesBluetoothOnWhenItWasOnAtSetup() {
		// Bluetooth is already on before Setup, so Destroy must leave it on and still restore the
		// name.
		shadowOf(adapter).setEnabled(true);
		UnityProxyMelvinorBt.Setup("Bt", "Player1");
		UnityProxyMelvinorBt.Destroy();
		assertTrue(adapter.isEnabled());
		assertEquals("Phone", adapter.getName());
	}

	@Test
	public void withoutBluetooth_nothingStarts_andDestroyEnds() {
		// With Bluetooth reported unsupported, Setup and the start calls must not fail; they
		// answer false.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		UnityProxyMelvinorBt.Setup("Bt", "Player1");
		assertFalse(UnityProxyMelvinorBt.IsBtEnable());
		assertFalse(UnityProxyMelvinorBt.StartBtSearch());
		assertFalse(UnityProxyMelvinorBt.StartHostConnect());
		UnityProxyMelvinorBt.Destroy();
	}

	@Test
	public void hostIsEnabledOnlyWhileDiscoverable() {
		UnityProxyMelvinorBt.Setup("Bt", "Player1");
		assertFalse(UnityProxyMelvinorBt.IsBtHostEnable());

		UnityPlayerActivityIAB.EnableBluetoothDiscoverable();
		// The discoverable request is started through the main looper, so it is idled before the
		// started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
		// The request asks for 300 seconds of discoverability.
		assertEquals(300, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));

		shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
		// Host mode counts as enabled once the scan mode is connectable and discoverable.
		assertTrue(UnityProxyMelvinorBt.IsBtHostEnable());
	}

	@Test
	public void searchReportsEachDeviceFound_untilStopped() {
		UnityProxyMelvinorBt.Setup("Bt", "Player1");
		assertTrue(UnityProxyMelvinorBt.StartBtSearch());
		assertTrue(adapter.isDiscovering());
		UnityHost.deviceFound("00:11:22:33:44:01", "Alice");
		UnityHost.deviceFound("00:11:22:33:44:02", "Bob");
		UnityProxyMelvinorBt.StopBtSearch();
		assertFalse(adapter.isDiscovering());
		// This device is found after discovery stopped and must not be reported.
		UnityHost.deviceFound("00:11:22:33:44:03", "Carol");

		UnityProxyMelvinorBt.StartBtSearch();
		UnityHost.deviceFound("00:11:22:33:44:04", "Dave");
		// Numbering restarts with each search: the first two devices get 0 and 1, the one found
		// while stopped gets nothing, and the first device of the new search gets 0 again.
		assertEquals(Arrays.asList("Bt.OnDeviceFound(0,Alice)", "Bt.OnDeviceFound(1,Bob)", "Bt.OnDeviceFound(0,Dave)"), messages());
	}

	@Test
	public void clientConnectsToAFoundDevice_andExchangesMessages() throws IOException {
		UnityProxyMelvinorBt.Setup("Bt", "Player1");
		UnityProxyMelvinorBt.StartBtSearch();
		BluetoothDevice host = UnityHost.deviceFound("00:11:22:33:44:01", "Alice");
		BluetoothSocket peer = host.createRfcommSocketToServiceRecord(UUID.randomUUID());

		assertTrue(UnityProxyMelvinorBt.StartClientConnect(0));
		awaitMessage("Bt.OnConnectResultSuccess()");
		assertTrue(UnityProxyMelvinorBt.IsConnected());

		UnityProxyMelvinorBt.Write("hello");
		// 6 bytes: the 5 of "hello" plus the zero terminator.
		assertEquals("hello\0", received(shadowOf(peer).getOutputStreamSink(), 6));
		send(peer, "one");
		assertEquals("one", UnityProxyMelvinorBt.GetRead());
		send(peer, "two");
		assertEquals("two", UnityProxyMelvinorBt.GetRead());
		// Both messages were taken, so the next read yields an empty string.
		assertEquals("", UnityProxyMelvinorBt.GetRead());

		UnityProxyMelvinorBt.Disconnect();
		assertFalse(UnityProxyMelvinorBt.IsConnected());
	}

	@Test
	public void clientConnect_badIdAnswersFalse_failedConnectIsReported() throws IOException {
		UnityProxyMelvinorBt.Setup("Bt", "Player1");
		UnityProxyMelvinorBt.StartBtSearch();
		BluetoothDevice host = UnityHost.deviceFound("00:11:22:33:44:01", "Alice");
		// With one device found, only id 0 is valid, so -1 and 1 answer false at once.
		assertFalse(UnityProxyMelvinorBt.StartClientConnect(-1));
		assertFalse(UnityProxyMelvinorBt.StartClientConnect(1));

		// The peer socket is closed before connecting; the call still answers true and the failure
		// reaches Unity later.
		host.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		assertTrue(UnityProxyMelvinorBt.StartClientConnect(0));
		awaitMessage("Bt.OnConnectResultFail()");
	}

	@Test
	public void hostAcceptsTheFirstPeer() throws IOException {
		UnityProxyMelvinorBt.Setup("Bt", "Player1");
		assertTrue(UnityProxyMelvinorBt.StartHostConnect());
		// Reflection reaches the plug-in's private fields to get its server socket, so these field
		// names must match the plug-in's.
		Object library = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(UnityProxyMelvinorBt.class, "mInstance"), "mLibrary");
		BluetoothServerSocket server = ReflectionHelpers.getField(ReflectionHelpers.getField(library, "mHost"), "mServerSocket");
		assertFalse(UnityProxyMelvinorBt.IsReadExist());
		assertEquals("", UnityProxyMelvinorBt.GetRead());
		// Write before any peer is connected must not throw.
		UnityProxyMelvinorBt.Write("early");
		// Simulates an incoming peer on the server socket, which completes the host's accept.
		BluetoothSocket peer = shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:05"));
		awaitMessage("Bt.OnConnectResultSuccess()");
		assertTrue(UnityProxyMelvinorBt.IsConnected());

		send(peer, "ping");
		assertEquals("ping", UnityProxyMelvinorBt.GetRead());
	}
}
