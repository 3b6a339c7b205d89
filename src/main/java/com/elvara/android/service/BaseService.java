/*
 * Abstract bound service that gives clients an IRemoteService binder and routes messages both
 * ways. A client registers one callback, which is immediately handed this service's memory
 * accessor. Incoming client messages are unpacked from their Bundle by Global and posted to a
 * Handler, so a subclass's handleClientMessage runs on the service's main thread rather than on a
 * binder thread. Outgoing messages go through sendMessage2Client to the one registered callback,
 * and other binder methods expose server lists and IQ commands.
 */
package com.elvara.android.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.elvara.android.Global;
import com.elvara.android.aidl.IMemoryAccessor;
import com.elvara.android.aidl.IRemoteService;
import com.elvara.android.aidl.IRemoteServiceCallback;
import com.elvara.android.helper.MemoryAccessor;
import com.elvara.common.log.Log;
import com.elvara.im.conn.ServerAddress;
import com.elvara.im.protocol.IQCommandManager;

public abstract class BaseService extends Service {

    private static final String TAG = "BaseService";

    protected NotificationManager mNotificationManager;

    /**
     * Created with the service and handed to each client that registers a callback.
     */
    protected IMemoryAccessor mMemoryAccessor = new MemoryAccessor();

    /**
     * Holds one client at a time; a new registration replaces the previous one.
     */
    protected IRemoteServiceCallback mRemoteServiceCallback;

    protected int mValue = 0;

    private static final int HANDLE_CLIENT_MESSAGE = 1;

    public void sendMessage2Client(int msgArg1, int dataType, Object msg) {
        if (mRemoteServiceCallback == null) {
            Log.v(TAG, "Not exist client messenger, no UI yet");
        } else {
            Bundle data = null;
            try {
                // A null payload sends a null Bundle rather than skipping the call.
                if (msg != null) {
                    data = Global.buildMessageData(dataType, msg);
                }
                mRemoteServiceCallback.sendMessageToClient(msgArg1, data);
            } catch (RemoteException e) {
                Log.d(TAG, "Send msg to remote error", e);
            }
        }
    }

    protected abstract void handleClientMessage(int msgCode, Object obj);

    /**
     * A no-argument Handler binds to the looper of the thread that creates the service, which
     * Android runs on the main thread. Posting here moves client work off binder threads.
     */
    private Handler mHandleClientMessage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case HANDLE_CLIENT_MESSAGE: {
                    int msgCode = msg.arg1;
                    Object obj = msg.obj;
                    handleClientMessage(msgCode, obj);
                    break;
                }
            }
        }
    };

    private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {

        public void registerCallback(IRemoteServiceCallback cb) {
            // A null callback is ignored and any existing registration is kept.
            if (cb != null) {
                mRemoteServiceCallback = cb;
                try {
                    mRemoteServiceCallback.registerMemoryAccessor(mMemoryAccessor);
                } catch (RemoteException e) {
                    Log.d(TAG, "register memory accessor exception", e);
                }
            }
        }

        public void unregisterCallback() {
            // Clears the stored callback no matter which client calls it.
            mRemoteServiceCallback = null;
        }

        @Override
        public void sendMessageToService(int msgCode, Bundle bundle) throws RemoteException {
            Object o = null;
            if (bundle != null) {
                o = Global.resolveMessageData(bundle);
            }
            // Packs the client's code as arg1 and the resolved payload as obj; arg2 is always 0.
            mHandleClientMessage.sendMessage(mHandleClientMessage.obtainMessage(HANDLE_CLIENT_MESSAGE, msgCode, 0, o));
        }

        @Override
        public void putIqCommand(int reqId, String[] pkgIds) throws RemoteException {
            IQCommandManager.putIqCommand(reqId, pkgIds);
        }

        @Override
        public Bundle fetchRemoteHttpServer() throws RemoteException {
            Bundle data = new Bundle();
            // Returns the shared server list under the "httpserver" key; the photo variant uses
            // "photoserver".
            data.putStringArrayList("httpserver", ServerAddress.REMOTE_HTTP_SERVER);
            return data;
        }

        @Override
        public Bundle fetchRemotePhotoServer() throws RemoteException {
            Bundle data = new Bundle();
            data.putStringArrayList("photoserver", ServerAddress.REMOTE_PHOTO_SERVER);
            return data;
        }
    };

    @Override
    public void onCreate() {
        Log.i(TAG, "Service created");

        super.onCreate();

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Log.isVerboseEnabled()) {
            Log.v(TAG, "onStartCommand");
        }

        int ret = super.onStartCommand(intent, flags, startId);
        return ret;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Service destroyed");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same binder instance.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }
}
