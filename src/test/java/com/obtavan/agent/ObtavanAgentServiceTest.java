/*
 * Robolectric tests that drive ObtavanAgentService through its lifecycle calls, its bound
 * Messenger and app broadcasts, then check replies, log lines, receiver registration and the crash
 * trace file. Each test has one service controller and one client Messenger. The client's handler
 * runs on the main looper and copies every incoming Message into a list, so replies are asserted
 * in arrival order. Sends go through a helper that idles the main looper afterwards, so each reply
 * is handled before the next assertion. The tests use 1001 to register a client, 1002 to
 * unregister it and 42 as a request.
 */
package com.obtavan.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IMessenger;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ObtavanAgentServiceTest {
    /**
     * These are exactly the actions the event receiver's filter must hold, and
     * systemEventsReachAgent broadcasts each one and expects it echoed back.
     */
    private static final String[] EVENTS = {WifiManager.SCAN_RESULTS_AVAILABLE_ACTION,
            WifiManager.NETWORK_STATE_CHANGED_ACTION, Intent.ACTION_REBOOT, Intent.ACTION_SHUTDOWN,
            "com.obtavan.agent.SEND_DIAGNOSTIC_RESULT"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<ObtavanAgentService> controller =
            Robolectric.buildService(ObtavanAgentService.class);
    private final List<Message> received = new ArrayList<>();
    /**
     * Message.obtain(msg) copies each message because the framework recycles a message once its
     * handler returns; the true returned by add marks the message handled.
     */
    private final Messenger client =
            new Messenger(new Handler(Looper.getMainLooper(), msg -> received.add(Message.obtain(msg))));

    private Messenger bind() {
        // This binds by calling onBind directly, without create, so each test chooses whether the
        // service has been created or started.
        return new Messenger(controller.get().onBind(new Intent()));
    }

    private void send(Messenger service, Messenger replyTo, int what) throws RemoteException {
        Message msg = Message.obtain(null, what);
        msg.replyTo = replyTo;
        service.send(msg);
        // Idling the main looper runs the queued message and any reply it posts before the caller
        // asserts.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertStarted() {
        // This pops the next start request recorded on the application and checks that it targets
        // the service; it fails if no start was requested.
        assertEquals(ObtavanAgentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private void assertReceived(int what, int arg1, int arg2) {
        // This takes the oldest reply, so calls must follow arrival order; comparing lists puts
        // all three fields into a failure message.
        Message msg = received.remove(0);
        assertEquals(List.of(what, arg1, arg2), List.of(msg.what, msg.arg1, msg.arg2));
    }

    @Test
    public void startHandsConfigToAgentAndRegistersEventReceiver() {
        Intent intent = new Intent().putExtra("server", "localhost");
        assertEquals(Service.START_STICKY, controller.create().get().onStartCommand(intent, 0, 1));
        // The third log line under the service tag must be the startCA call carrying the server
        // extra and the app's files and cache directory paths.
        String config = ShadowLog.getLogsForTag("ObtavanAgentService").get(2).msg;
        assertTrue(config, config.startsWith("Call startCA()") && config.contains("server=localhost")
                && config.contains("filesDirPath=" + app.getFilesDir())
                && config.contains("cacheDirPath=" + app.getCacheDir()));
        // The event receiver must be registered as not exported, and its filter must hold the five
        // EVENTS actions and no others.
        IntentFilter filter = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof ObtavanAgentService.EventReceiver
                        && w.flags == Context.RECEIVER_NOT_EXPORTED)
                .findFirst().get().intentFilter;
        assertEquals(EVENTS.length, filter.countActions());
        for (String action : EVENTS) {
            assertTrue(action, filter.hasAction(action));
        }
    }

    @Test
    public void bootCompletedStartsService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertStarted();
    }

    @Test
    public void bindStartsServiceAndHandsBackMessenger() throws RemoteException {
        send(bind(), client, 1001);
        assertReceived(0, 0, 1001);
        assertStarted();
        // onUnbind returning true asks the system to call onRebind on a later bind.
        assertTrue(controller.get().onUnbind(new Intent()));
    }

    @Test
    public void registerAndUnregisterClient() throws RemoteException {
        Messenger service = bind();
        // A register or request without replyTo must get no reply, which the final size of 2
        // proves.
        send(service, null, 1001);
        send(service, null, 42);
        send(service, client, 1001);
        controller.get().sendEventToRegisteredClients(7, 1, "registered");
        // After 1002 the client gets neither a reply nor the second event.
        send(service, client, 1002);
        controller.get().sendEventToRegisteredClients(7, 1, "unregistered");
        idle();
        assertEquals(2, received.size());
        assertReceived(0, 0, 1001);
        // An event carries what and arg1 from the call, with arg2 set to 137.
        assertReceived(7, 1, 137);
    }

    @Test
    public void requestGetsAgentAnswerOrFailure() throws RemoteException {
        Messenger service = bind();
        controller.create();
        send(service, client, 42);
        // Once created but not yet started, a request gets -1 in what with its code echoed in
        // arg2; after onStartCommand the same request gets 0.
        assertReceived(-1, 0, 42);
        controller.startCommand(0, 1);
        send(service, client, 42);
        assertReceived(0, 0, 42);
    }

    @Test
    public void eventReachesEveryClientAndDropsDeadOne() throws RemoteException {
        Messenger service = bind();
        send(service, client, 1001);
        // This client's send always throws RemoteException, like a client whose process has died.
        send(service, new Messenger(new IMessenger.Stub() {
            @Override
            public void send(Message msg) throws RemoteException {
                throw new RemoteException();
            }
        }), 1001);
        received.clear();
        controller.get().sendEventToRegisteredClients(9, 3, "hello");
        // Two deliveries in total and a single failure log show that the dead client was dropped
        // after its first failure and that the live client still got both events.
        controller.get().sendEventToRegisteredClients(9, 3, "hello");
        idle();
        assertEquals(2, received.size());
        assertEquals("hello", received.get(0).getData().getString("response"));
        assertEquals(1, ShadowLog.getLogsForTag("ObtavanAgentService").stream()
                .filter(log -> log.msg.startsWith("Failed to send message")).count());
        assertReceived(9, 3, 137);
    }

    @Test
    public void systemEventsReachAgent() throws RemoteException {
        // Starting twice must not register a second receiver: each broadcast yields exactly one
        // response, otherwise a leftover duplicate would fail the next loop's check.
        controller.create().startCommand(0, 1).startCommand(0, 2);
        send(bind(), client, 1001);
        received.clear();
        for (String action : EVENTS) {
            app.sendBroadcast(new Intent(action).putExtra("result", "ok"));
            idle();
            String response = received.remove(0).getData().getString("response");
            assertTrue(response, response.contains("action=" + action + ";") && response.contains("result=ok"));
        }
    }

    @Test
    public void stopUnregistersReceiverAndStopsAgent() throws RemoteException {
        Messenger service = bind();
        controller.create().startCommand(0, 1);
        send(service, client, 1001);
        received.clear();
        // After destroy, the shutdown broadcast yields nothing and a request gets the -1 reply, so
        // the receiver is gone and the agent is stopped.
        controller.destroy();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        send(service, client, 42);
        assertReceived(-1, 0, 42);
    }

    @Test
    public void crashWritesTraceAndGoesOnToPreviousHandler() throws Exception {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        // This is installed before create so the service wraps this recorder as the previous
        // handler, and it is restored in finally so later tests keep the runner's handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            controller.create();
            RuntimeException crash = new IllegalStateException("agent crashed");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            String trace = Files.readString(new File(app.getFilesDir(), "crash.trace").toPath());
            // The trace starts with the exception text and a first frame in this test class, where
            // the exception was made, and the crash is then passed on exactly once.
            assertTrue(trace, trace.startsWith(crash + "\n\tat " + getClass().getName()));
            assertEquals(List.of(crash), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
