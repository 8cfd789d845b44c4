/*
 * Runs the start sequence end to end under Robolectric and prints it, with no assertions. A boot
 * broadcast yields a start request, and the service is built from that intent, then created,
 * started and bound. A client then registers, sends a request followed by a scan results
 * broadcast, and unregisters before the service is destroyed. Service log lines and every client
 * message go to standard output.
 */
package com.obtavan.agent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start: plays Android and one client app, and prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStart {
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        // peekData avoids creating an empty Bundle for messages that carry none, and returning
        // true marks each message handled.
        System.out.println("Client got: " + msg + " data=" + msg.peekData());
        return true;
    }));

    @Test
    public void start() throws RemoteException {
        // This routes service log lines to standard output, next to the client prints.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<ObtavanAgentService> controller =
                Robolectric.buildService(ObtavanAgentService.class, intent).create().startCommand(0, 1);
        Messenger service = new Messenger(controller.get().onBind(intent));
        for (int what : new int[] {1001, 42, 1002}) {
            Message msg = Message.obtain(null, what);
            msg.replyTo = client;
            service.send(msg);
            shadowOf(Looper.getMainLooper()).idle();
            // The scan broadcast follows the request while the client is still registered, so its
            // event reaches the client before 1002 unregisters it.
            if (what == 42) {
                app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        controller.destroy();
    }
}
