/*
 * Base class of the app tests: each test gets its own ServerStub on a free port, with APIManager
 * pointed at it. Helpers put accounts and a device location in place, launch MainActivity and wait
 * for fragments or list rows. Because requests run on AsyncTask threads while Robolectric's main
 * looper runs only when idled, waitFor and settle poll a condition and idle the looper in turn.
 * The order at teardown is close the activity, settle, then stop the stub.
 */
package com.welderen.cheddahclient;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welderen.cheddahclient.api.APIManager;
import com.welderen.cheddahclient.fragment.OffersFragment;
import com.welderen.cheddahclient.model.Account;
import com.welderen.cheddahclient.session.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stub.ServerStub;

/**
 * Runs the app from MainActivity against the server stand-in, started in-process on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ServerStub stub;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startStub() throws Exception {
        // Port 0 lets the operating system pick a free port, read back through getPort.
        stub = new ServerStub(0);
        // serverUrl is static, so this points every request of the test at this stub.
        APIManager.serverUrl = "http://localhost:" + stub.getPort();
    }

    /** Closes the activity and lets its tasks in flight finish, so that none of them reaches the next test. */
    @After
    public void stopStub() throws InterruptedException {
        if (controller != null) {
            controller.close();
        }
        // Tasks still running would otherwise post to the next test's looper or call a stopped
        // stub.
        settle();
        stub.stop();
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** An account on the server, stored as an earlier start would have left it. */
    protected void signedUp(String id) throws Exception {
        // The stub's record carries the password "secret", and the stored account uses the same,
        // so requests from the app pass.
        stub.accounts.put(id, new JSONObject().put("id", id).put("password", "secret").put("email", id + "@mail.test")
                .put("verified", true).put("active", true));
        Account account = new Account();
        account.setId(id);
        account.setPassword("secret");
        Session.saveAccount(account, context());
    }

    protected ShadowLocationManager locations() {
        return shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE));
    }

    /** The position that the device knows when the app starts. */
    protected void locatedAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        locations().setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, location);
    }

    /** Launches the app, after closing the activity of an earlier launch in the test. */
    protected void start() {
        if (controller != null) {
            controller.close();
        }
        // setup drives the activity through create, start and resume, so MainActivity has shown
        // its first fragment.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T await(final Class<T> type) throws InterruptedException {
        // The cast is unchecked, but waitFor has just proved that the fragment is of that type.
        waitFor(() -> type.isInstance(current()));
        return (T) current();
    }

    /** The offers list once it holds the given number of rows. */
    protected ListView offers(final int rows) throws InterruptedException {
        await(OffersFragment.class);
        final ListView list = (ListView) activity.findViewById(R.id.list_offer);
        // Rows arrive from a background request, so the count is polled rather than read once.
        waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Lets the background tasks in flight finish, then runs what they leave for the main thread. */
    protected static void settle() throws InterruptedException {
        // AsyncTask's pool is a ThreadPoolExecutor, whose active count tells when no task is
        // running.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0);
        // Results that the tasks posted to the main thread, such as onPostExecute, run only when
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten seconds at most before the test fails with "timed out".
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            // Each poll idles the main looper so that posted callbacks can make the condition
            // true, then sleeps to let worker threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
