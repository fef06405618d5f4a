// Stand-in for the store's billing interface (in-app billing version 2), which comes with the
// store app: the interface and its binder glue.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	abstract class Stub extends android.os.Binder implements IMarketBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A remote binder gives null here, unlike AIDL's proxy.
		 */
		public static IMarketBillingService asInterface(IBinder binder) {
			if (binder == null)
				return null;
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return (IMarketBillingService) local;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
