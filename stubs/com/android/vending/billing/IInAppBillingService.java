// Stand-in for Google Play's in-app billing service interface (version 3): only the calls that
// IabHelper makes, and a Stub that the service binding hands to the app. Play is not rebuilt.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/** The service behind a binder of this process, or null when there is none. */
		public static IInAppBillingService asInterface(IBinder binder) {
			// Remote binders give null here; generated AIDL code wraps them in a proxy.
			IInterface service = (binder == null) ? null : binder.queryLocalInterface(DESCRIPTOR);
			return (service instanceof IInAppBillingService) ? (IInAppBillingService) service : null;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
