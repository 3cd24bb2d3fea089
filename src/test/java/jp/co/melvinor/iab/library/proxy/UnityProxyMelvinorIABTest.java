/*
 * Drives the static UnityProxyMelvinorIAB entry points under Robolectric as the game would. Most
 * tests launch the activity through UnityHost, bind an in-process billing service listing two
 * priced products, and call Setup, Buy, FinishBuy and the other methods. No purchase screen is
 * driven; purchaseResult hands the activity a result Intent directly, often one the store signs
 * with a key shared by the class. Assertions read the game-object messages UnityHost collects and
 * the library's log, so most tests wait for setup's inventory query to end first.
 */
package jp.co.melvinor.iab.library.proxy;

import static jp.co.melvinor.UnityHost.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingServiceStandIn;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;

import jp.co.melvinor.UnityHost;
import jp.co.melvinor.iab.library.inAppBillingLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnityProxyMelvinorIABTest {
	/**
	 * Request code under which purchaseResult delivers every purchase result to the activity.
	 */
	private static final int RC_REQUEST = 10001;
	/**
	 * Generated once for the class, so the key Setup gets through publicKey() matches the private
	 * key the store signs purchases with in every test.
	 */
	private static KeyPair storeKey;
	private ActivityController<UnityPlayerActivityIAB> app;
	private InAppBillingServiceStandIn store;

	@Before
	public void start() throws Exception {
		if (storeKey == null) {
			storeKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		}
		app = UnityHost.launch();
		store = new InAppBillingServiceStandIn(app.get());
		// Prices are formatted strings, not numbers; productCheck expects only their digits, 120
		// and 1480, to come back.
		store.addProduct("coins100", "\uffe5120");
		store.addProduct("coins500", "\uffe51,480");
	}

	@After
	public void stop() {
		app.destroy();
	}

	private static String publicKey() {
		// Setup takes the key as the X.509 encoding of the RSA public key, Base64 without line
		// breaks.
		return Base64.encodeToString(storeKey.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	private void setupWithStore(String gameObject) {
		// Binding first lets Setup's connection find this store; without it, as
		// setupWithoutABillingService shows, billing stays off.
		UnityHost.bindBillingService(store);
		UnityProxyMelvinorIAB.Setup(publicKey(), gameObject);
		// Blocks until the library logs the end of its inventory query, so later checks of billing
		// state and messages do not race it.
		UnityHost.await("the inventory query", () -> ShadowLog.getLogsForTag("inAppBillingLibrary").stream()
				.anyMatch(item -> item.msg.equals("Query inventory finished.")));
	}

	private void purchaseResult(int resultCode, Intent data) {
		// Replays a purchase screen's result straight into the activity; resultCode together with
		// the Intent's RESPONSE_CODE decides what the game is told.
		shadowOf(app.get()).callOnActivityResult(RC_REQUEST, resultCode, data);
	}

	@Test
	public void setupWithTheBillingService_billingIsUsable_andTheCheckIsReported() {
		assertFalse(UnityProxyMelvinorIAB.IsUseInAppBilling());
		setupWithStore("Shop");
		assertTrue(UnityProxyMelvinorIAB.IsUseInAppBilling());
		// Setup reports one product check to the game object it was given.
		assertEquals(Collections.singletonList("Shop.DidFinishedCheckProduct()"), messages());
	}

	@Test
	public void setupWithoutABillingService_billingStaysOff() {
		UnityProxyMelvinorIAB.Setup(publicKey(), "Shop");
		// Idling the main looper lets any connection callback run before billing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(UnityProxyMelvinorIAB.IsUseInAppBilling());
		UnityProxyMelvinorIAB.Destroy();

		// Second case: the bind action itself is declared unbindable, so binding fails outright
		// rather than finding no service.
		shadowOf(app.get().getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		UnityProxyMelvinorIAB.Setup(publicKey(), "Shop");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(UnityProxyMelvinorIAB.IsUseInAppBilling());
		// Neither failed setup sends the game any message.
		assertEquals(Collections.emptyList(), messages());
	}

	@Test
	public void setupWithAnEmptyGameObject_reportsNothing() {
		// An empty game object name still sets billing up but suppresses every report.
		setupWithStore("");
		assertTrue(UnityProxyMelvinorIAB.IsUseInAppBilling());
		assertEquals(Collections.emptyList(), messages());
	}

	@Test
	public void productCheck_enablesListedProducts_withTheDigitsOfTheirPrice() {
		setupWithStore("Shop");
		UnityProxyMelvinorIAB.AddProduct("coins100");
		UnityProxyMelvinorIAB.AddProduct("coins500");
		// Reports a second DidFinishedCheckProduct, after the one Setup sent.
		UnityProxyMelvinorIAB.RequestCheckProduct();

		assertTrue(UnityProxyMelvinorIAB.IsProductEnable("coins100"));
		assertEquals(120, UnityProxyMelvinorIAB.GetProductPrice("coins100"));
		// Only digits count, so the second price with its separator becomes 1480.
		assertEquals(1480, UnityProxyMelvinorIAB.GetProductPrice("coins500"));
		// A product neither added nor listed by the store is disabled, and its price is 0.
		assertFalse(UnityProxyMelvinorIAB.IsProductEnable("gems"));
		assertEquals(0, UnityProxyMelvinorIAB.GetProductPrice("gems"));
		assertEquals(Arrays.asList("Shop.DidFinishedCheckProduct()", "Shop.DidFinishedCheckProduct()"), messages());
	}

	@Test
	public void buy_backingOutIsCancelled_andClearsTheTransactionKey() {
		setupWithStore("Shop");
		// The key is true only between a started Buy and its result or a ClearUserTransactionKey.
		assertFalse(UnityProxyMelvinorIAB.UserTransactionKey());
		assertTrue(UnityProxyMelvinorIAB.Buy("coins100"));
		assertNotNull(shadowOf(app.get()).getLastIntentSenderRequest());
		assertTrue(UnityProxyMelvinorIAB.UserTransactionKey());

		purchaseResult(Activity.RESULT_CANCELED, null);
		assertTrue(messages().contains("Shop.DidFailedInAppPurchase(SKErrorPaymentCancelled)"));
		assertFalse(UnityProxyMelvinorIAB.UserTransactionKey());

		UnityProxyMelvinorIAB.Buy("coins100", "player7");
		UnityProxyMelvinorIAB.ClearUserTransactionKey();
		assertFalse(UnityProxyMelvinorIAB.UserTransactionKey());
	}

	@Test
	public void buy_failuresMapToCancelledOrDefault() {
		setupWithStore("Shop");
		// The store answers item unavailable for an unlisted product, so this fails at once with
		// SKErrorDefault and sets no key.
		UnityProxyMelvinorIAB.Buy("gems");
		assertFalse(UnityProxyMelvinorIAB.UserTransactionKey());
		UnityProxyMelvinorIAB.Buy("coins100");
		// Billing response 1 (user canceled) maps to SKErrorPaymentCancelled; 6 (error) maps to
		// SKErrorDefault.
		purchaseResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 1));
		UnityProxyMelvinorIAB.Buy("coins100");
		purchaseResult(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 6));
		assertEquals(Arrays.asList("Shop.DidFinishedCheckProduct()", "Shop.DidFailedInAppPurchase(SKErrorDefault)",
				"Shop.DidFailedInAppPurchase(SKErrorPaymentCancelled)", "Shop.DidFailedInAppPurchase(SKErrorDefault)"), messages());
	}

	@Test
	public void paidPurchase_isReported_andFinishBuyConsumesIt() throws Exception {
		setupWithStore("Shop");
		UnityProxyMelvinorIAB.Buy("coins100", "player7");
		// Signed with the class key and carrying the same payload as the Buy call, so verification
		// passes.
		Intent paid = store.recordPurchase("coins100", "player7", storeKey.getPrivate());
		purchaseResult(Activity.RESULT_OK, paid);

		String json = paid.getStringExtra("INAPP_PURCHASE_DATA");
		// The game gets the signature re-encoded as URL-safe Base64 without wrapping, after
		// platform, product and 0, and before the raw purchase JSON.
		String webSafe = Base64.encodeToString(Base64.decode(paid.getStringExtra("INAPP_DATA_SIGNATURE"), Base64.DEFAULT), Base64.URL_SAFE | Base64.NO_WRAP);
		assertTrue(messages().contains("Shop.DidFinishedInAppPurchase(android,coins100,0," + webSafe + "," + json + ")"));

		UnityProxyMelvinorIAB.FinishBuy("5");
		UnityProxyMelvinorIAB.FinishBuy("0");
		// Consuming is asynchronous; this polls the store until no purchase is left in it.
		UnityHost.await("the consume", () -> store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void purchaseWithABadSignature_isRefused() throws Exception {
		setupWithStore("Shop");
		UnityProxyMelvinorIAB.Buy("coins100");
		// Signed with a fresh key, so verification against publicKey() fails and only
		// SKErrorDefault is reported.
		purchaseResult(Activity.RESULT_OK, store.recordPurchase("coins100", "", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate()));
		assertEquals(Arrays.asList("Shop.DidFinishedCheckProduct()", "Shop.DidFailedInAppPurchase(SKErrorDefault)"), messages());
	}

	@Test
	public void restoreTransactions_reportsOwnedPurchasesAgain() throws Exception {
		setupWithStore("Shop");
		// The purchase exists only in the store, never through Buy, so restoring must find it by
		// asking for owned purchases.
		String json = store.recordPurchase("coins500", "", storeKey.getPrivate()).getStringExtra("INAPP_PURCHASE_DATA");
		UnityProxyMelvinorIAB.RestoreTransactions();
		// Index 1 follows Setup's check message.
		String purchased = messages().get(1);
		assertTrue(purchased, purchased.startsWith("Shop.DidFinishedInAppPurchase(android,coins500,0,"));
		assertTrue(purchased, purchased.endsWith("," + json + ")"));
	}

	@Test
	public void afterDestroy_aPurchaseResultIsNotHandledByBilling() {
		setupWithStore("Shop");
		UnityProxyMelvinorIAB.Buy("coins100");
		UnityProxyMelvinorIAB.Destroy();
		// Once destroyed, the proxy declines the result and the game hears nothing further.
		assertFalse(UnityProxyMelvinorIAB.HandleActivityResult(RC_REQUEST, Activity.RESULT_CANCELED, null));
		assertFalse(UnityProxyMelvinorIAB.IsUseInAppBilling());
		assertEquals(Collections.singletonList("Shop.DidFinishedCheckProduct()"), messages());
	}

	@Test
	public void afterDestroy_aLateCheckResultIsIgnored() {
		UnityHost.bindBillingService(store);
		UnityProxyMelvinorIAB.Setup(publicKey(), "Shop");
		// Runs main-looper tasks one at a time, at most 10, only until billing comes up, so
		// Destroy lands while the inventory query is still pending.
		for (int i = 0; i < 10 && !UnityProxyMelvinorIAB.IsUseInAppBilling(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		UnityProxyMelvinorIAB.Destroy();
		// The query still completes after Destroy, yet its check result must not reach the game.
		UnityHost.await("the inventory query", () -> ShadowLog.getLogsForTag("inAppBillingLibrary").stream()
				.anyMatch(item -> item.msg.equals("Query inventory finished.")));
		assertEquals(Collections.emptyList(), messages());
	}

	@Test
	public void complain_showsADialog() {
		// Uses the library directly, not the proxy; idling the main looper lets the dialog appear
		// before it is read.
		inAppBillingLibrary library = new inAppBillingLibrary();
		library.setup(app.get(), app.get().getPackageName(), publicKey());
		library.complain("Error", "Purchase failed");
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Purchase failed", shadowOf(dialog).getMessage());
		library.destroy();
	}
}
