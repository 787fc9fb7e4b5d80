/*
 * Base class for the Robolectric tests of the app. resetApp puts the app's static fields back to
 * known values and grants storage permission before each test. startApp and open build pages
 * through controllers and record them in opened; closePages shuts each one's page and listener
 * socket after the test, and then closes closedAfterPages. The static helpers drive the main
 * looper, find files the app saves, read private fields by reflection and catch a process exit, so
 * the subclasses can run a page and check what it did.
 */
package main.java.bingoapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, under Robolectric: BingoActivity first, then each page the app
 * asks for. The app's static fields outlive a test, so they are reset before each one; every page a
 * test opened has its timers and sockets closed after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Every controller made by startApp or open, in the order built; closePages and destroy walk
     * this list.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /** The other phones and the relay, closed once the pages have closed their sockets. */
    final List<Closeable> closedAfterPages = new ArrayList<>();

    @Before
    public void resetApp() {
        // Each static is set to the value a fresh process would start with, so no test sees a
        // port, name, address or send count left by an earlier one.
        BingoActivity.isSinglePlayerGame = false;
        BingoActivity.soundOn = true;
        BingoActivity.alwaysResetLog = true;
        BingoActivity.isServerModeSelected = false;
        BingoActivity.port = 8888;
        BingoActivity.name = "";
        BingoActivity.globalIP = "";
        BingoActivity.rowsToWin = 1;
        BingoActivity.nrOfMessagesToSend = 0;
        BingoActivity.textYourIP = null;
        BingoActivity.textHostIP = null;
        WaitingPlayersActivity.staticIPList = null;
        WaitingPlayersActivity.staticNameList = null;
        WaitingPlayersActivity.nrOfMessagesToSend = 0;
        GameActivity.nrOfMessagesToSend = 0;
        // The user allows storage on the first start; the test of a refusal revokes it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void closePages() throws Exception {
        // Every tracked page class must have public closePage and closeListenerSocket methods:
        // getMethod throws otherwise, and the test fails in teardown.
        for (ActivityController<? extends Activity> controller : opened) {
            Activity page = controller.get();
            page.getClass().getMethod("closePage").invoke(page);
            page.getClass().getMethod("closeListenerSocket").invoke(page);
        }
        // Runs only after every page has released its sockets, so a fake phone's close cannot race
        // a page still sending to it.
        for (Closeable other : closedAfterPages)
            other.close();
    }

    BingoActivity startApp() {
        // setup drives the page through create, start and resume, as a launch would.
        return track(Robolectric.buildActivity(BingoActivity.class).setup());
    }

    /** Opens the next page the app starts, as Android would, and checks it is the one expected. */
    <T extends Activity> T open(Class<T> page) throws InterruptedException {
        // A one-element array, because the lambda below cannot assign a local variable.
        final Intent[] intent = {null};
        // Each poll runs the main looper, where the app's socket handlers post the startActivity
        // that queues this intent.
        waitUntil("the app to start " + page.getSimpleName(), () -> (intent[0] = nextStarted()) != null);
        assertEquals(page.getName(), intent[0].getComponent().getClassName());
        // The page is built from the very intent the app sent, so its extras reach onCreate.
        return track(Robolectric.buildActivity(page, intent[0]).setup());
    }

    private <T extends Activity> T track(ActivityController<T> controller) {
        opened.add(controller);
        return controller.get();
    }

    /** Ends a page as Android does once it has finished, or when it rotates or the system needs room. */
    void destroy(Activity page) {
        // Matches by identity and takes every controller holding this page through pause, stop and
        // destroy.
        for (ActivityController<? extends Activity> controller : opened)
            if (controller.get() == page)
                controller.pause().stop().destroy();
    }

    /** The page's timer is stopped and the port it listened on is free for the next page. */
    static void assertReleased(Activity page, int port) throws Exception {
        // Reads the page's private timer field by reflection; the page class must declare a field
        // of that name.
        Field timerField = page.getClass().getDeclaredField("timer");
        timerField.setAccessible(true);
        try {
            ((Timer) timerField.get(page)).schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 60000);
            fail("the timer still runs");
        } catch (IllegalStateException cancelled) {
            // Timer already cancelled
        }
        // The bind succeeds only when no socket holds the port; setReuseAddress lets a port left
        // in TIME_WAIT be taken. Try-with-resources frees it again.
        try (ServerSocket next = new ServerSocket()) {
            next.setReuseAddress(true);
            next.bind(new InetSocketAddress("127.0.0.1", port));
        }
    }

    /**
     * Runs the action from the main thread while the app's limit of 255 sends is still out. Only the
     * main thread counts a finished send down, so it must not wait there; if it does, the count is
     * dropped after 5 s and the test fails.
     */
    static void assertNoWaitAtTheSendLimit(Runnable action) throws InterruptedException {
        // 255 is added on top of whatever count is already pending, so the action meets the limit
        // no matter how many sends are in flight.
        BingoActivity.nrOfMessagesToSend += 255;
        WaitingPlayersActivity.nrOfMessagesToSend += 255;
        GameActivity.nrOfMessagesToSend += 255;
        // The release thread clears all three counters after 5 s, so an action stuck waiting can
        // still return and the assert can report it.
        Thread release = new Thread(() -> {
            try {
                Thread.sleep(5000);
                BingoActivity.nrOfMessagesToSend = WaitingPlayersActivity.nrOfMessagesToSend = GameActivity.nrOfMessagesToSend = 0;
            } catch (InterruptedException e) {
                // the action did not wait
            }
        });
        long start = System.currentTimeMillis();
        release.start();
        action.run();
        // The interrupt ends the sleep early, so the counters are not cleared after a quick action
        // has already returned.
        release.interrupt();
        release.join();
        assertTrue("the main thread waited for its own sends", System.currentTimeMillis() - start < 5000);
        // Reached only when the assert held, so the counters were not cleared; taking the 255 back
        // leaves just the sends the action itself queued.
        BingoActivity.nrOfMessagesToSend -= 255;
        WaitingPlayersActivity.nrOfMessagesToSend -= 255;
        GameActivity.nrOfMessagesToSend -= 255;
    }

    /** The threads of the executors that bulk sends run on. */
    static int sendThreads() {
        // Counts live threads whose names begin with "pool-", the prefix that Executors' default
        // thread factory gives. Tests compare the count before and after a broadcast.
        int threads = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("pool-"))
                threads++;
        return threads;
    }

    static File savedFile(String name) {
        // For the name "Log" this is the same file Logger writes.
        return new File(Environment.getExternalStorageDirectory(), "BingoApp/BingoApp_" + name + ".txt");
    }

    /** What the app keeps in a file of its BingoApp folder, e.g. "SavedName" or "Log". */
    static String saved(String name) throws IOException {
        // trim drops the newline that ends each Logger record or saved value, so a test compares
        // the bare text.
        return new String(Files.readAllBytes(savedFile(name).toPath())).trim();
    }

    static String turn(GameActivity game) {
        // The turn label is the first child of the board's GameLayout.
        return ((TextView) ((GridLayout) game.findViewById(R.id.GameLayout)).getChildAt(0)).getText().toString();
    }

    static int listSize(ListView list) {
        // A list with no adapter yet counts as empty instead of throwing.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    static Intent nextStarted() {
        // Takes the intent off the queue of started activities; null when nothing was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(View view) {
        // Click handlers may post work to the main looper; idling runs it before the test looks.
        view.performClick();
        idle();
    }

    static void back(Activity page) {
        // Only the ACTION_DOWN event is sent; the page's key handling must act on it.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Runs the main looper, where the app handles what its sockets receive, until the condition holds. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Twenty seconds covers socket retries and looper work before the test fails.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // The looper is idled before each check, so a condition met by posted work is seen at
            // once.
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            // The 50 ms pause lets socket threads deliver between polls.
            Thread.sleep(50);
        }
    }

    /** Takes out the first message "type~source~text" whose text starts so, and returns its text. */
    static String takeMessage(List<String> messages, String start) {
        for (String message : messages) {
            if (message.split("~")[2].startsWith(start)) {
                // Returning straight after the removal keeps the iterator from being used again,
                // which would throw ConcurrentModificationException.
                messages.remove(message);
                return message.split("~")[2];
            }
        }
        return null;
    }

    /** Runs the action and returns the status it ended the process with, or null when it did not. */
    static Integer exitStatusOf(Runnable action) {
        final Integer[] status = {null};
        SecurityManager previous = System.getSecurityManager();
        // The manager allows every permission, so installing it changes nothing else. Only an exit
        // is stopped: the status is recorded and a SecurityException unwinds the action.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int exitStatus) {
                status[0] = exitStatus;
                throw new SecurityException("the app ended the process");
            }
        });
        try {
            action.run();
        } catch (SecurityException e) {
            // the test goes on where the process would have ended
        } finally {
            // The earlier manager is always put back, even when the action threw something else.
            System.setSecurityManager(previous);
        }
        return status[0];
    }

    /**
     * A page listens on every address of its port, as on a phone. Here the other phone shares this
     * machine, so the page's listener is given the port on 127.0.0.1 alone: the other phone holds it
     * on its own loopback address, and the page's own bind of every address keeps failing until then.
     */
    static void listenOnLoopback(Activity page, int port) throws Exception {
        // The page's private serverListener field, and that listener's serverSocket field, are
        // reached by reflection; both names must exist in the page classes.
        Field listenerField = page.getClass().getDeclaredField("serverListener");
        listenerField.setAccessible(true);
        Object listener = listenerField.get(page);
        Field socketField = listener.getClass().getDeclaredField("serverSocket");
        socketField.setAccessible(true);
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
        socketField.set(listener, serverSocket);
    }
}
