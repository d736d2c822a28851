/*
 * Single shared client for an external text-to-speech service that it finds by intent action and
 * binds to. When the connection arrives it opens a session and keeps the service proxy and session
 * id in fields that later calls read; disconnect or destroy clears the proxy. speak hands its
 * request to a Handler, delaying it by 500 ms and rebinding when not yet connected. pause, resume
 * and stop call the service directly and return AFTTSError codes. destroy ends the session and
 * unbinds.
 */
package com.iflytek.aftts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

public class AFTTSPlayer {

    private static final String TAG             = "AFTTSPlayer";
    private static final String AFTTS_SERVICE_ACTION = "com.iflytek.autofly.AFTtsService";
    /**
     * Milliseconds a speak request waits when the player is unbound, giving the bind this long to
     * finish; if the connection arrives later, the request fails with SERVICE_DISCONNECT.
     */
    private final int timeDelayed  = 500;
    private final int MSG_SPEAK    = 1;
    private IAFTTSService mService;
    /**
     * Static and replaced on every getInstance call, even after the instance exists, so binding
     * and unbinding use the most recently supplied context.
     */
    private static Context mContext;
    private String mSessionId;
    private ITtsListener currentListener;
    private static AFTTSPlayer instance;

    /**
     * Only the first call constructs and binds; later calls return the same instance and just swap
     * the stored context.
     */
    public static AFTTSPlayer getInstance(Context context) {
        Log.d(TAG, "getInstance");
        mContext = context;
        if (null == instance) {
            instance = new AFTTSPlayer(context);
        }

        return instance;
    }

    private AFTTSPlayer(Context context) {
        Log.d(TAG, "AFTTSPlayer construct");
        // getInstance sets mContext before constructing, so this is null only if the caller passed
        // null; no bind happens then, and the next speak tries again.
        if (null == mContext) {
            Log.d(TAG, "construct context is null");
            return;
        }

        try {
            // Binding failures are swallowed: the instance still exists, with mService null until
            // a later bind succeeds.
            bindTtsService();
        } catch(Exception e) {
            return;
        }
    }

    private void bindTtsService() {
        Log.d(TAG, "bind service...");
        if (null != mContext) {
            // A service Intent must be explicit, so it names the package that answers the action.
            Intent intent = new Intent(AFTTS_SERVICE_ACTION);
            // resolveService returns null when no installed service handles the action; binding is
            // then skipped and mService stays null.
            ResolveInfo info = mContext.getPackageManager().resolveService(intent, 0);
            if (null == info) {
                Log.d(TAG, "no service answers " + AFTTS_SERVICE_ACTION);
                return;
            }
            intent.setPackage(info.serviceInfo.packageName);
            // The same mConnection object is needed later by unbindService in destroy, through the
            // same application context.
            mContext.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    Log.d(TAG, "onServiceConnected");

                    mService = IAFTTSService.Stub.asInterface(service);

                    if (mService != null) {
                        try {
                            // One session per connection: every later call sends this id back to
                            // the service.
                            mSessionId = mService.sessionBegin();
                            Log.d(TAG, "sesion id " + mSessionId);
                        } catch (RemoteException e) {
                            Log.e(TAG, "onServiceConnected exception");
                            e.printStackTrace();
                            // A failed session start leaves the player in the disconnected state,
                            // so calls report SERVICE_DISCONNECT.
                            mService = null;
                        } // end try/catch
                    }
                }// end onServiceConnected

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    Log.d(TAG, "service disconnected");
                    mService = null;
                    // mSessionId is not cleared here; the next onServiceConnected replaces it.
                    currentListener = null;
                }
            };

    /**
     * The no-argument Handler uses the Looper of the thread that constructs the player, so queued
     * speak requests run on that thread.
     */
    private Handler handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    switch (msg.what) {
                    case MSG_SPEAK:
                        // The (text, listener) pair built by speak.
                        Pair<String, ITtsListener> speech = (Pair<String, ITtsListener>) msg.obj;
                        try {
                            // mService is checked when the message is handled, not when it was
                            // queued, so a delayed request succeeds if the connection completed in
                            // the meantime.
                            if (null != mService) {
                                mService.startSpeak(speech.first,
                                        speech.second, mSessionId);
                            } else {
                                if (null != speech.second) {
                                    speech.second.onError(AFTTSError.SERVICE_DISCONNECT);
                                }
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            try {
                                if (null != speech.second) {
                                    // The listener may itself be a remote proxy, so reporting the
                                    // error can throw too; that second exception is only logged.
                                    speech.second.onError(AFTTSError.AIDL_EXCEPTION);
                                }
                            } catch (RemoteException e1) {
                                e1.printStackTrace();
                            }
                        }

                        break;
                    default:
                        break;
                    }
                }
            };

    /**
     * @param text
     *            待合成文本
     * @param ttsListener
     *            播放进度回调
     */
    public  void speak(String text, ITtsListener ttsListener) {
        Log.d(TAG, "speak text is " + text);

        // Kept only until the service disconnects, which clears it.
        currentListener = ttsListener;

        if (null == mService) {
            Log.d(TAG, "speak service is null");
            // Unbound case: start a bind and retry in 500 ms; for example, a connection arriving
            // after 200 ms lets the request through, one arriving after 800 ms does not.
            bindTtsService();
            handler.sendMessageDelayed(
                    handler.obtainMessage(MSG_SPEAK, Pair.create(text, ttsListener)), timeDelayed);
        } else {
            // Even when connected the request is posted, so speak returns before the service is
            // called and errors reach only the listener.
            handler.sendMessage(handler.obtainMessage(MSG_SPEAK, Pair.create(text, ttsListener)));
        }
    }

    /**
     * 暂停播放
     * @return 0  - 成功
     *          非0 - 失败
     */
    public int pause() {
        if (null != mService) {
            try {
                Log.d(TAG, "pause speak");
                mService.pauseSpeak(mSessionId);
                return AFTTSError.OK;
            } catch(RemoteException e) {
                e.printStackTrace();
                // After a remote failure the player rebinds but keeps the old proxy and does not
                // retry the pause; the caller gets AIDL_EXCEPTION.
                bindTtsService();
                return AFTTSError.AIDL_EXCEPTION;
            }
        }else {
            Log.d(TAG, "pause service is null");
            return AFTTSError.SERVICE_DISCONNECT;
        }
    }

    /**
     * 继续播放
     * @return 0  - 成功
     *          非0 - 失败
     */
    public int resume() {
        if (null != mService) {
            try {
                Log.d(TAG, "resume speak");
                // Same pattern as pause: OK on success, AIDL_EXCEPTION plus a rebind on remote
                // failure, SERVICE_DISCONNECT when unbound.
                mService.resumeSpeak(mSessionId);
                return AFTTSError.OK;
            } catch(RemoteException e) {
                e.printStackTrace();
                bindTtsService();
                return AFTTSError.AIDL_EXCEPTION;
            }
        }else {
            Log.d(TAG, "resume service is null");
            return AFTTSError.SERVICE_DISCONNECT;
        }
    }

    /**
     * 停止播放
     * @return 0  - 成功
     *          非0 - 失败
     */
    public int stop() {
        if (null != mService) {
            try {
                Log.d(TAG, "stop speak");
                // Same return codes as pause and resume.
                mService.stopSpeak(mSessionId);
                return AFTTSError.OK;
            } catch(RemoteException e) {
                e.printStackTrace();
                bindTtsService();
                return AFTTSError.AIDL_EXCEPTION;
            }
        }else {
            Log.d(TAG, "stop service is null");
            return AFTTSError.SERVICE_DISCONNECT;
        }
    }

    public void destroy() {
        Log.d(TAG, "destroy ");

        if (null != mService) {
            try {
                // The session is ended before unbinding; a failure here is ignored so the unbind
                // still happens.
                mService.SessionEnd(mSessionId);
            } catch(RemoteException e) {
                e.printStackTrace();
            }
            mContext.getApplicationContext().unbindService(mConnection);
        }

        // Runs even when nothing was bound; a later speak rebinds and a new session starts on
        // connection.
        mService = null;
    }
}
