package ru.zaldania;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.zaldania.app.AuthActivity;
import ru.zaldania.app.SplashScreenActivity;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.host.ZaldaNiaServer;

/**
 * Each test gets a fresh install of the app pointed at its own stand-in server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected ZaldaNiaServer server;

    @Before
    public void startServer() throws Exception {
        // The app's statics outlive one test in the same class loader: start from a new install.
        setStatic(ZaldaNiaDAO.class, "currentUser", null);
        setStatic(ZaldaNiaDAO.class, "in_action", false);
        server = new ZaldaNiaServer(0);
        prefs().edit().putString("api_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static android.content.SharedPreferences prefs() {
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

    /** The activity that the given one started last. */
    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** An account made on the server through the app's own client, without logging in. */
    protected static void register(String username) throws Exception {
        final boolean[] done = {false};
        ru.zaldania.network.ZaldaNiaAPIClient.register(username, "secret", new com.loopj.android.http.JsonHttpResponseHandler() {
            @Override
            public void onSuccess(org.json.JSONObject response) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /** Turns the device's network off: the app's isReachable becomes false. */
    protected static void goOffline() {
        shadowOf((android.net.ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    /** The message of the alert shown last. */
    protected static String alertMessage() {
        return shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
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
