/*
 * Binder interface for playback callbacks: progress, start, completion, interruption and errors.
 * Stub is the receiving side: an implementation subclasses it, and onTransact checks the interface
 * token and dispatches each transaction code to the matching abstract method. Proxy is the sending
 * side: it writes the token and any int argument into a Parcel and sends it as a one-way
 * transaction. asInterface chooses between the local object and a Proxy. Both processes must agree
 * on the descriptor, the codes and the argument order.
 */
package com.iflytek.aftts;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface ITtsListener extends IInterface {

	public abstract void onProgress(int progress) throws RemoteException;
	
	public abstract void onPlayBegin() throws RemoteException;

	public abstract void onPlayCompleted() throws RemoteException;

	public abstract void onPlayInterrupted() throws RemoteException;
	
	public abstract void onError(int code) throws RemoteException;

	public static abstract class Stub extends Binder implements ITtsListener {
		
		/**
		 * Written first by every Proxy call and checked by enforceInterface before dispatch, so a
		 * parcel built for another interface is rejected.
		 */
		private static final String DESCRIPTOR = "com.iflytek.aftts.ITtsListener";

		/**
		 * The codes are consecutive from FIRST_CALL_TRANSACTION, with onError at
		 * FIRST_CALL_TRANSACTION + 4; reordering them on one side sends calls to the wrong method
		 * in the other process.
		 */
		static final int TRANSACTION_onProgress = IBinder.FIRST_CALL_TRANSACTION;

		static final int TRANSACTION_onPlayBegin = IBinder.FIRST_CALL_TRANSACTION + 1;

		static final int TRANSACTION_onPlayCompleted = IBinder.FIRST_CALL_TRANSACTION + 2;

		static final int TRANSACTION_onPlayInterrupted = IBinder.FIRST_CALL_TRANSACTION + 3;
		
		static final int TRANSACTION_onError = IBinder.FIRST_CALL_TRANSACTION + 4;

		public Stub() {
			// Registering the descriptor lets queryLocalInterface return this object to callers in
			// the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ITtsListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A binder from another process has no local interface, so it is wrapped in a Proxy;
			// in the same process the object is returned and calls are plain method calls.
			if (iin == null || !(iin instanceof ITtsListener)) {
				return new Proxy(obj);
			}
			return (ITtsListener) iin;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				// Answers the framework's descriptor query for this binder.
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onProgress: {
				data.enforceInterface(DESCRIPTOR);
				// Reads the single int that Proxy.onProgress wrote after the token.
				this.onProgress(data.readInt());
				return true;
			}
			case TRANSACTION_onPlayBegin: {
				data.enforceInterface(DESCRIPTOR);
				this.onPlayBegin();
				return true;
			}
			case TRANSACTION_onPlayCompleted: {
				data.enforceInterface(DESCRIPTOR);
				this.onPlayCompleted();
				return true;
			}
			case TRANSACTION_onPlayInterrupted: {
				data.enforceInterface(DESCRIPTOR);
				this.onPlayInterrupted();
				return true;
			}
			
			case TRANSACTION_onError: {
                data.enforceInterface(DESCRIPTOR);
                this.onError(data.readInt());
                return true;
            }
			
			}
			// Codes not listed above fall to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ITtsListener {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onProgress(int progress) throws RemoteException {
				// Taken from the Parcel pool; the finally block recycles it even if transact
				// throws.
				Parcel _data = Parcel.obtain();

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(progress);
					// FLAG_ONEWAY returns without waiting for the listener, with no reply parcel,
					// so exceptions inside the remote listener never reach the caller.
					mRemote.transact(Stub.TRANSACTION_onProgress, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onPlayBegin() throws RemoteException {
				Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onPlayBegin, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onPlayCompleted() throws RemoteException {
				Parcel _data = Parcel.obtain();

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onPlayCompleted, _data,
							null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onPlayInterrupted() throws RemoteException {
				Parcel _data = Parcel.obtain();

				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onPlayInterrupted, _data,
							null, IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onError(int errno) throws RemoteException {
				Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The code is an int such as the AFTTSError values that AFTTSPlayer reports.
                    _data.writeInt(errno);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, null,
                            IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
			}
		}
	}
}
