/*
 * Defines the six calls a client makes on the text-to-speech service across a binder, and the two
 * classes that carry them. Stub is extended by the service: its onTransact reads each incoming
 * Parcel and calls the matching method. Proxy is what asInterface returns for a binder from
 * another process: it writes the same arguments in the same order and transacts. sessionBegin
 * returns a session id, and each of the other five calls takes one. Every parcel starts with the
 * DESCRIPTOR token, and the Stub checks it before reading any argument.
 */
package com.iflytek.aftts;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the remote TTS service; Stub receives the calls in the service, Proxy sends
 * them from AFTTSPlayer.
 */
public abstract interface IAFTTSService extends IInterface {

	/**
	 * Returns the id of a new session; the Proxy reads it back with readString, so a null id also
	 * crosses.
	 */
	public abstract String sessionBegin() throws RemoteException;

	/**
	 * The listener crosses as a binder so the service can call back into the caller's process; a
	 * null listener is sent as a null binder.
	 */
	public abstract void startSpeak(String text, ITtsListener listener, String sessionId) throws RemoteException;

	public abstract void pauseSpeak(String sessionId) throws RemoteException;

	public abstract void resumeSpeak(String sessionId) throws RemoteException;

	public abstract void stopSpeak(String sessionId) throws RemoteException;

	public abstract void SessionEnd(String sessionId) throws RemoteException;

	public static abstract class Stub extends Binder implements IAFTTSService {

		/**
		 * Used in three places: the Proxy writes it first in every parcel, onTransact checks it,
		 * and asInterface looks it up. The string must therefore be identical in the client and
		 * the service.
		 */
		private static final String DESCRIPTOR = "com.iflytek.aftts.IAFTTSService";

		/**
		 * These codes must match on both sides of the binder; reordering or inserting one changes
		 * the wire protocol.
		 */
		static final int TRANSACTION_sessionBegin = IBinder.FIRST_CALL_TRANSACTION;

		static final int TRANSACTION_startSpeak = IBinder.FIRST_CALL_TRANSACTION + 1;

		static final int TRANSACTION_pauseSpeak = IBinder.FIRST_CALL_TRANSACTION + 2;

		static final int TRANSACTION_resumeSpeak = IBinder.FIRST_CALL_TRANSACTION + 3;

		static final int TRANSACTION_stopSpeak = IBinder.FIRST_CALL_TRANSACTION + 4;

		static final int TRANSACTION_SessionEnd = IBinder.FIRST_CALL_TRANSACTION + 5;

		public Stub() {
			// Registers this object under DESCRIPTOR, so that queryLocalInterface returns it and
			// asInterface can skip the Proxy within one process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the local object when in the same process, otherwise wraps the binder in a
		 * Proxy; a null binder gives null.
		 */
		public static IAFTTSService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A local object that is not an IAFTTSService also gets a Proxy rather than a failing
			// cast.
			if (iin == null || !(iin instanceof IAFTTSService)) {
				return new Proxy(obj);
			}
			return (IAFTTSService) iin;
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// This standard query carries no interface token, so it is answered without
			// enforceInterface.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_sessionBegin: {
				// Throws SecurityException when the parcel's token is not DESCRIPTOR, before any
				// argument is read or any method runs.
				data.enforceInterface(DESCRIPTOR);
				String _result = this.sessionBegin();
				// The status goes into the reply before the result, because the Proxy calls
				// readException before readString.
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_startSpeak: {
				data.enforceInterface(DESCRIPTOR);
				// Reads text, then the listener binder, then the session id, which is the order
				// the Proxy writes them; changing one side alone shifts every later field.
				String text = data.readString();
				ITtsListener listener = ITtsListener.Stub.asInterface(data.readStrongBinder());
				this.startSpeak(text, listener, data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_pauseSpeak: {
				data.enforceInterface(DESCRIPTOR);
				this.pauseSpeak(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_resumeSpeak: {
				data.enforceInterface(DESCRIPTOR);
				this.resumeSpeak(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopSpeak: {
				data.enforceInterface(DESCRIPTOR);
				this.stopSpeak(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_SessionEnd: {
				data.enforceInterface(DESCRIPTOR);
				this.SessionEnd(data.readString());
				reply.writeNoException();
				return true;
			}
			}
			// Binder handles the standard transactions and returns false for codes it does not
			// know.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IAFTTSService {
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
			public String sessionBegin() throws RemoteException {
				// Not built on call(), because the result must be read from the reply before the
				// reply is recycled.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_sessionBegin, _data, _reply, 0);
					_reply.readException();
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void startSpeak(String text, ITtsListener listener, String sessionId)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				// The token and arguments must stay in the order onTransact reads them.
				_data.writeInterfaceToken(DESCRIPTOR);
				_data.writeString(text);
				_data.writeStrongBinder(listener != null ? listener.asBinder() : null);
				_data.writeString(sessionId);
				call(Stub.TRANSACTION_startSpeak, _data);
			}

			@Override
			public void pauseSpeak(String sessionId) throws RemoteException {
				call(Stub.TRANSACTION_pauseSpeak, sessionData(sessionId));
			}

			@Override
			public void resumeSpeak(String sessionId) throws RemoteException {
				call(Stub.TRANSACTION_resumeSpeak, sessionData(sessionId));
			}

			@Override
			public void stopSpeak(String sessionId) throws RemoteException {
				call(Stub.TRANSACTION_stopSpeak, sessionData(sessionId));
			}

			@Override
			public void SessionEnd(String sessionId) throws RemoteException {
				call(Stub.TRANSACTION_SessionEnd, sessionData(sessionId));
			}

			/**
			 * Builds the parcel shared by the four calls that take only a session id; call() takes
			 * it over and recycles it.
			 */
			private Parcel sessionData(String sessionId) {
				Parcel _data = Parcel.obtain();
				_data.writeInterfaceToken(DESCRIPTOR);
				_data.writeString(sessionId);
				return _data;
			}

			/**
			 * Two-way, unlike ITtsListener's one-way calls: waits for the reply so that an exception
			 * thrown in the service comes back to the caller.
			 */
			private void call(int code, Parcel _data) throws RemoteException {
				Parcel _reply = Parcel.obtain();
				try {
					// Flags 0 make the call wait for the reply.
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					// Both parcels go back to the pool even when transact throws, so a failed call
					// leaks neither.
					_data.recycle();
				}
			}
		}
	}
}
