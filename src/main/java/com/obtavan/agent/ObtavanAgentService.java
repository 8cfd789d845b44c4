/*
 * Hosts a native agent from a shared library inside an Android service and bridges it to bound
 * clients and system broadcasts. onCreate installs a crash handler that writes Java stack traces
 * to a file, then gives the same path to native initialisation. The first onStartCommand merges
 * the intent extras with the app's files and cache directory paths and starts the native agent
 * with them. It also registers a receiver that forwards Wi-Fi, reboot, shutdown and diagnostic
 * broadcasts to native code. Clients talk to the agent through Messenger messages, and native code
 * pushes events back to the shared list of registered clients. onDestroy unregisters the receiver
 * and stops the agent.
 */
package com.obtavan.agent;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * Service that hosts the native Obtavan agent.
 */
public class ObtavanAgentService extends Service {
    private static final String TAG = ObtavanAgentService.class.getSimpleName();

    /**
     * File name to save a crash trace
     */
    private static final String CRASH_TRACE_FILE = "crash.trace";

    /**
     * Only these two codes are handled in Java; any other message code goes to
     * processClientMessage.
     */
    private static final int MSG_REGISTER_CLIENT = 1001;
    private static final int MSG_UNREGISTER_CLIENT = 1002;

    /**
     * A client registering twice is added twice, and one unregister removes only the first
     * matching entry.
     */
    private final ArrayList<Messenger> clients = new ArrayList<>();
    private final Messenger messenger = new Messenger(new IncomingHandler());
    private final EventReceiver eventReceiver = new EventReceiver();
    /**
     * Set on the first start and never cleared, so the native start and receiver registration run
     * at most once per service instance.
     */
    private boolean started;

    // Load shared library
    static {
        // Runs at class load, so the native methods are linked before onCreate calls nativeInit.
        System.loadLibrary("obtavan");
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreate()");
        String crashTracePath = getFilesDir().getPath() + "/" + CRASH_TRACE_FILE;
        // The handler records the previous default handler when it is constructed, so it must be
        // created here to chain to whatever was installed before it.
        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(crashTracePath));
        nativeInit(crashTracePath);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand(): intent=" + intent + "; startId=" + startId + "; flags=" + flags + ";");
        // Repeated starts, such as those from onBind or the boot receiver, fall through here
        // without restarting the agent.
        if (started) {
            return START_STICKY; // The agent is already running
        }
        started = true;
        Bundle initConfig = new Bundle();
        // A sticky restart by the system delivers a null intent, so initConfig then holds only the
        // two directory paths.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                initConfig.putAll(bundle);
            }
        }
        // These keys are written after putAll, so they override any extras with the same names.
        initConfig.putString("filesDirPath", getFilesDir().getPath());
        initConfig.putString("cacheDirPath", getCacheDir().getPath());
        Log.v(TAG, "Call startCA(): initConfig=" + initConfig + ";");
        startCA(initConfig, getAssets(),
                (WifiManager)getSystemService(Context.WIFI_SERVICE));

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_REBOOT);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction("com.obtavan.agent.SEND_DIAGNOSTIC_RESULT");
        // Not exported, so other apps cannot deliver the custom diagnostic action to this
        // receiver.
        registerReceiver(eventReceiver, filter, RECEIVER_NOT_EXPORTED);
        // Let the system restart this service if it gets killed
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy()");
        unregisterReceiver(eventReceiver);
        stopCA();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v(TAG, "onBind(): intent=" + intent);
        // Start service to prevent unbinding of the service
        Intent startServiceIntent = new Intent(this, ObtavanAgentService.class);
        // Makes the service started as well as bound, so it outlives its last unbind, and it
        // triggers onStartCommand if the agent has not started yet.
        startService(startServiceIntent);
        // Then return binder
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v(TAG, "onUnbind(): intent=" + intent);
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v(TAG, "onRebind(): intent=" + intent);
        super.onRebind(intent);
    }

    /**
     * Broadcast event to registered clients; used by C code
     * @param eventId  Event ID
     * @param result   Result
     * @param response Response
     */
    @SuppressWarnings("unused")
    public void sendEventToRegisteredClients(int eventId, int result, String response) {
        Log.d(TAG, "sendEventToRegisteredClients(): count=" + clients.size());
        for (int i = clients.size() - 1; i >= 0; i--) {
            // A fresh Message and Bundle are built for every client, so no instance is shared
            // between sends; what carries the event ID and arg1 the result.
            Message msg = Message.obtain(null, eventId, result, 137);
            Bundle data = new Bundle();
            data.putString("response", response);
            msg.setData(data);
            Log.v(TAG, String.format("Send msg: what=%s; arg1=%s; arg2=%s; data=%s;",
                    msg.what, msg.arg1, msg.arg2, msg.getData().toString()));
            try {
                clients.get(i).send(msg);
            } catch (RemoteException e) {
                Log.v(TAG, "Failed to send message: " + e.getMessage(), e);
                // The client is dead. Remove it from the list;
                // we are going through the list from back to front
                // so this is safe to do inside the loop.
                clients.remove(i);
            }
        }
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.v(TAG, "handleMessage(): msg=" + msg + ";");
            Message response;
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                    if (msg.replyTo == null) {
                        return;
                    }
                    clients.add(msg.replyTo);
                    // The acknowledgement has what 0, and arg2 echoes the request code, so a
                    // client sees 1001 in arg2.
                    response = Message.obtain(null, 0, 0, msg.what);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    // Unregistering never gets a reply, even when replyTo is set.
                    clients.remove(msg.replyTo);
                    return;
                default:
                    response = processClientMessage(msg);
            }
            // For example, if native code returns null for request code 42, the client receives
            // what -1 with arg2 42.
            if (response == null) {
                // Something goes wrong: a client message has not been processed
                response = Message.obtain(null, -1, 0, msg.what);
            }
            // Messages without replyTo are still processed by native code, but nobody receives the
            // result.
            if (msg.replyTo == null) {
                return;
            }

            try {
                msg.replyTo.send(response); // Send response to client
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to send a response to client: " + e.getMessage());
            }
        }
    }

    @SuppressWarnings("SpellCheckingInspection")
    public class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast matching the filter goes to native code unchanged; the action is not
            // checked here.
            processEventIntent(intent);
        }
    }

    public static class BootUpReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Start service on boot");
            Intent startService = new Intent(context, ObtavanAgentService.class);
            // The intent carries no extras, so a boot start gives the native agent only the
            // directory paths.
            context.startService(startService);
        }
    }

    class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler defaultUEH;
        private final String tracePath;

        /**
         * Constructor
         * @param crashTracePath Path to a file that will contain crash traces in case of crash
         */
        public TopExceptionHandler(String crashTracePath) {
            defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
            this.tracePath = crashTracePath;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Log.v(TAG, "uncaughtException(): t=" + t + "; e=" + e + ";");
            try {
                File file = new File(tracePath);
                // The trace file is overwritten on each crash, so only the latest trace remains;
                // write failures are swallowed so delegation still happens.
                PrintStream printStream = new PrintStream(file);
                e.printStackTrace(printStream);
                printStream.flush();
                printStream.close();
            } catch (Exception ignored) {
                // silently ignored
            }
            // Passes the crash on so the previously installed handler still handles it after the
            // trace is saved.
            defaultUEH.uncaughtException(t, e);
        }
    }

    //------------------------- native functions -----------------------------

    private static native void nativeInit(String crashTracePath);

    /**
     * Called once, from the first onStartCommand; stopCA is its counterpart in onDestroy.
     */
    private native void startCA(Bundle initConfig, AssetManager assetManager, WifiManager wifiManager);

    private native void stopCA();

    /**
     * Returns the reply for the client, or null, which handleMessage turns into a what -1 error
     * reply.
     */
    private native Message processClientMessage(Message message);

    private native void processEventIntent(Intent intent);
}
