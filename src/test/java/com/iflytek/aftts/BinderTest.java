/*
 * Sends every call and callback of both binder interfaces through a real Parcel round trip and
 * checks the values that arrive. A second test gives each stub a parcel written with a foreign
 * token and checks that nothing runs and that the SecurityException comes back in the reply.
 */
package com.iflytek.aftts;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.iflytek.aftts.AFTTSPlayerTest.Recorder;
import com.iflytek.aftts.SpeakExample.Listener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Both binders as seen from another process: queryLocalInterface answers null, so Proxies carry the calls. */
@RunWith(RobolectricTestRunner.class)
public class BinderTest {

    @Test
    public void everyCallAndCallbackCrossesWithItsValues() throws RemoteException {
        Listener listener = new Listener() {
            @Override public IInterface queryLocalInterface(String descriptor) { return null; }
        };
        Recorder service = new Recorder() {
            @Override public IInterface queryLocalInterface(String descriptor) { return null; }

            @Override
            public void startSpeak(String text, ITtsListener listener, String id) throws RemoteException {
                super.startSpeak(text, listener, id);
                listener.onPlayBegin();
                listener.onProgress(42);
                listener.onPlayCompleted();
                listener.onPlayInterrupted();
                // AFTTSError.AIDL_EXCEPTION arrives as the int 2, as the expected list shows.
                listener.onError(AFTTSError.AIDL_EXCEPTION);
            }
        };
        IAFTTSService proxy = IAFTTSService.Stub.asInterface(service);
        // Proves the calls below go through a Proxy rather than straight to the Recorder.
        assertNotSame(service, proxy);
        String id = proxy.sessionBegin();
        proxy.startSpeak("some text", listener, id);
        proxy.pauseSpeak(id);
        proxy.resumeSpeak(id);
        proxy.stopSpeak(id);
        proxy.SessionEnd(id);
        assertEquals(asList("sessionBegin", "startSpeak some text s1", "pauseSpeak s1", "resumeSpeak s1",
                "stopSpeak s1", "SessionEnd s1"), service.calls);
        assertEquals(asList("onPlayBegin", "onProgress 42", "onPlayCompleted", "onPlayInterrupted", "onError 2"),
                listener.heard);
    }

    @Test
    public void aParcelWithAnotherTokenIsRefused() throws RemoteException {
        Recorder service = new Recorder();
        Listener listener = new Listener();
        for (Binder stub : new Binder[] {service, listener}) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeInterfaceToken("another.Interface");
            // The code is each interface's first method, but enforceInterface rejects the token
            // before that method can run.
            stub.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // The binder hands the receiver's exception back in the reply, as across processes.
            assertThrows(SecurityException.class, reply::readException);
        }
        // Neither stub recorded anything, so the rejected parcels reached no method.
        assertTrue(service.calls.isEmpty() && listener.heard.isEmpty());
    }
}
