package ru.zaldania;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.zaldania.app.AuthActivity;
import ru.zaldania.app.RecordsActivity;
import ru.zaldania.app.SplashScreenActivity;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Record;
import ru.zaldania.host.ZaldaNiaServer;
import ru.zaldania.network.ZaldaNiaAPIClient;

/**
 * Each test gets a fresh install of the app pointed at its own stand-in server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected ZaldaNiaServer server;

    @Before
    public void startServer() throws Exception {
        server = new ZaldaNiaServer(0);
        prefs().edit().putString("api_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
    }

    /** Lets the answers still on their way reach the app before the server goes. */
    @After
    public void stopServer() throws Exception {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop();
        // The app's statics and ORMLite's object cache outlive a test in the same class loader: the
        // next test's application starts as a new process would.
        BaseDaoImpl.clearAllInternalObjectCaches();
        setStatic(ZaldaNiaDAO.class, "currentUser", null);
        setStatic(ZaldaNiaDAO.class, "in_action", false);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return context().getSharedPreferences("zaldania", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** The next activity start not looked at yet (the queue is the whole app's). */
    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** An account made on the server through the app's own client, without logging in. */
    protected static void register(String username) throws Exception {
        final boolean[] done = {false};
        ZaldaNiaAPIClient.register(username, "secret", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /** Turns the device's network off: the app's isReachable becomes false. */
    protected static void goOffline() {
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** The message of the alert shown last. */
    protected static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The day's records screen, opened as the calendar opens it. */
    protected static RecordsActivity recordsOf(Date day) {
        Bundle extras = new Bundle();
        extras.putLong("timestamp", day.getTime());
        return start(RecordsActivity.class, new Intent(context(), RecordsActivity.class).putExtra("date", extras));
    }

    /** Adds a record copied from the train through the records screen's add menu; the newest record. */
    protected static Record addRecord(RecordsActivity records, int trainId) throws Exception {
        shadowOf(records).clickMenuItem(R.id.menu_add);
        shadowOf(records).receiveResult(next(records), Activity.RESULT_OK, new Intent().putExtra("train_id", trainId));
        return ZaldaNiaDAO.getHelper().getRecordDao().queryBuilder().orderBy("inner_id", false).queryForFirst();
    }

    /** Waits until syncData has posted every record, entry and approach made on the device. */
    protected static void waitForPosted() throws Exception {
        waitFor(() -> ZaldaNiaDAO.getHelper().getRecordDao().queryBuilder().where().isNull("id").countOf()
                + ZaldaNiaDAO.getHelper().getExerciseAtRecordDao().queryBuilder().where().isNull("id").countOf()
                + ZaldaNiaDAO.getHelper().getApproachDao().queryBuilder().where().isNull("id").countOf() == 0);
    }

    /** Runs the app's full sync and waits for its end. */
    protected static void fetchMeta() throws Exception {
        final boolean[] done = {false};
        ZaldaNiaDAO.fetchMeta(new ZaldaNiaDAO.OperationListener() {
            public void onFinish() {
                done[0] = true;
            }

            public void onProgress(int percent, String status) {
            }

            public void onFailure(Throwable e) {
                throw new AssertionError(e);
            }
        });
        waitFor(() -> done[0]);
    }

    /**
     * A person registering on the login screen: the app registers, logs in and opens the splash
     * screen, which syncs everything from the server. Returns the splash screen.
     */
    protected SplashScreenActivity signUp(String username) throws Exception {
        final AuthActivity auth = start(AuthActivity.class, null);
        ((TextView) auth.findViewById(R.id.username_field)).setText(username);
        ((TextView) auth.findViewById(R.id.password_field)).setText("secret");
        auth.findViewById(R.id.register_button).performClick();
        waitFor(auth::isFinishing);
        final SplashScreenActivity splash = start(SplashScreenActivity.class, next(auth));
        waitFor(splash::isFinishing);
        return splash;
    }
}
