/*
 * Binder glue for a cross-process interface with no methods. Stub registers itself under
 * DESCRIPTOR, and asInterface turns a received IBinder into an AccountService: either the local
 * object or a Proxy wrapping the remote binder.
 */
package com.talveren.account;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * The account app's binder interface, as the AIDL compiler writes it. LoadActivity only binds to
 * it, so it declares no methods.
 */
public interface AccountService extends IInterface {

	public static abstract class Stub extends Binder implements AccountService {
		private static final String DESCRIPTOR = "com.talveren.account.AccountService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static AccountService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// This lookup succeeds only when the binder lives in this process and attached this
			// descriptor; otherwise a Proxy is built.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof AccountService) {
				return (AccountService) iin;
			}
			return new Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements AccountService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}
		}
	}
}
