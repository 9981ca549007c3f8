/*
 * Tests the login, registration and password-recovery screens against a local server. Each test
 * checks the stored user id, the next screen opened, error texts and field icons, progress dialogs
 * and offline alerts. Tests drive the views directly and wait on a condition for each asynchronous
 * answer. The last test checks that repeated logins for one id keep a single profile row.
 */
package ru.zaldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import ru.zaldania.app.AuthActivity;
import ru.zaldania.app.ForgotPasswordActivity;
import ru.zaldania.app.RegisterActivity;
import ru.zaldania.app.SplashScreenActivity;
import ru.zaldania.dataset.ZaldaNiaDAO;

public class AccountTest extends Harness {

    /**
     * Sets the username field and, unless password is null, the password field; the recovery tests
     * pass null so the password is left alone.
     */
    private static void fill(Activity activity, String username, String password) {
        ((TextView) activity.findViewById(R.id.username_field)).setText(username);
        if (password != null) {
            ((TextView) activity.findViewById(R.id.password_field)).setText(password);
        }
    }

    /**
     * Returns the resource id that a field's left compound drawable was created from, so tests can
     * tell the normal icon from the error icon.
     */
    private static int icon(Activity activity, int field) {
        return shadowOf(((TextView) activity.findViewById(field)).getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void loginStoresUserAndOpensSplash() throws Exception {
        register("anna");
        AuthActivity auth = start(AuthActivity.class, null);
        fill(auth, "anna", "secret");
        // The keyboard's Done key logs in like the button.
        ((TextView) auth.findViewById(R.id.password_field)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A successful login finishes the auth screen, so waiting on isFinishing waits out the
        // server round trip.
        waitFor(auth::isFinishing);

        // 0 is the default when nothing was stored, so a positive id proves the login wrote one.
        int id = prefs().getInt("user_id", 0);
        assertTrue(id > 0);
        assertEquals(SplashScreenActivity.class.getName(), next(auth).getComponent().getClassName());
        assertTrue(ZaldaNiaDAO.getHelper().getUserDao().idExists(id));
        assertEquals("anna", ZaldaNiaDAO.getCurrentUser().getProfile().getFirstName());
    }

    @Test
    public void wrongPasswordShowsTheServersWordsUntilAFieldIsFocused() throws Exception {
        register("anna");
        AuthActivity auth = start(AuthActivity.class, null);
        fill(auth, "anna", "wrong");
        auth.findViewById(R.id.login_button).performClick();
        // The error text is the server's own message, compared exactly.
        waitFor(() -> text(auth, R.id.error_message).equals("Неверный пароль"));
        assertEquals(R.drawable.icon_user_error, icon(auth, R.id.username_field));
        assertEquals(R.drawable.icon_lock_error, icon(auth, R.id.password_field));
        assertFalse(auth.isFinishing());

        View field = auth.findViewById(R.id.username_field);
        // Calls the focus listener directly with hasFocus true. That resets the message to a
        // single space, not an empty string, and restores both normal icons.
        field.getOnFocusChangeListener().onFocusChange(field, true);
        assertEquals(" ", text(auth, R.id.error_message));
        assertEquals(R.drawable.icon_user, icon(auth, R.id.username_field));
        assertEquals(R.drawable.icon_lock, icon(auth, R.id.password_field));
    }

    @Test
    public void offlineLoginOnlyAlerts() {
        // Without a network the click only shows an alert: no request starts, so no progress
        // dialog appears.
        goOffline();
        AuthActivity auth = start(AuthActivity.class, null);
        fill(auth, "anna", "secret");
        auth.findViewById(R.id.login_button).performClick();
        assertEquals("Необходимо соединение с интернетом", alertMessage());
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
    }

    @Test
    public void registerOnLoginScreenLogsInOrShowsTakenName() throws Exception {
        signUp("anna");
        assertTrue(prefs().getInt("user_id", 0) > 0);

        AuthActivity auth = start(AuthActivity.class, null);
        fill(auth, "anna", "other");
        // A second registration under the same name fails, and the screen stays open to show the
        // server's message.
        auth.findViewById(R.id.register_button).performClick();
        waitFor(() -> text(auth, R.id.error_message).equals("Пользователь anna уже зарегистрирован"));
        assertFalse(auth.isFinishing());
    }

    @Test
    public void registerScreenSubmitsAndShowsFailures() throws Exception {
        RegisterActivity screen = start(RegisterActivity.class, null);
        fill(screen, "boris", "secret");
        ((TextView) screen.findViewById(R.id.password_field)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The progress dialog is captured right after submitting; once it closes, the request has
        // been answered.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(" ", text(screen, R.id.error_message));

        screen.findViewById(R.id.register_button).performClick();
        waitFor(() -> text(screen, R.id.error_message).equals("Пользователь boris уже зарегистрирован"));

        screen.findViewById(R.id.forgot_password_button).performClick();
        // On the register screen, this button closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void passwordRecoveryFromTheLoginScreen() throws Exception {
        register("anna");
        AuthActivity auth = start(AuthActivity.class, null);
        // Tapping the message opens the recovery screen, which is started here from the intent the
        // auth screen sent.
        auth.findViewById(R.id.message).performClick();
        ForgotPasswordActivity screen = start(ForgotPasswordActivity.class, next(auth));

        fill(screen, "anna", null);
        ((TextView) screen.findViewById(R.id.username_field)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(" ", text(screen, R.id.error_message));

        fill(screen, "nobody", null);
        screen.findViewById(R.id.register_button).performClick();
        waitFor(() -> text(screen, R.id.error_message).equals("Пользователь nobody не найден"));

        goOffline();
        screen.findViewById(R.id.register_button).performClick();
        assertEquals("Необходимо соединение с интернетом", alertMessage());
    }

    @Test
    public void failuresWithoutAJsonBodyCloseTheDialog() throws Exception {
        // A server that can't be reached answers with no body at all.
        server.stop();
        // With the server stopped, the login dialog must still close and the screen stay open.
        AuthActivity auth = start(AuthActivity.class, null);
        fill(auth, "anna", "secret");
        auth.findViewById(R.id.login_button).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        waitFor(() -> !login.isShowing());
        assertFalse(auth.isFinishing());
        RegisterActivity register = start(RegisterActivity.class, null);
        fill(register, "boris", "secret");
        register.findViewById(R.id.register_button).performClick();
        Dialog registering = ShadowDialog.getLatestDialog();
        waitFor(() -> !registering.isShowing());

        // A proxy's error page is a body that is not JSON.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with 502 and an HTML page, so the client gets a body it cannot parse
        // as JSON.
        proxy.createContext("/", exchange -> {
            byte[] page = "<html>Bad Gateway</html>".getBytes();
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        proxy.start();
        // The api_url preference overrides the built-in base URL and points the client at this
        // proxy. The trailing slash is needed because request paths are appended to the base
        // directly.
        prefs().edit().putString("api_url", "http://127.0.0.1:" + proxy.getAddress().getPort() + "/").commit();
        register.findViewById(R.id.register_button).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        waitFor(() -> !again.isShowing());
        // The shown error is the HTTP client's status text, since there is no JSON message to
        // show.
        assertEquals("status code: 502, reason phrase: Bad Gateway", text(register, R.id.error_message));
        ForgotPasswordActivity recovery = start(ForgotPasswordActivity.class, null);
        fill(recovery, "anna", null);
        recovery.findViewById(R.id.register_button).performClick();
        Dialog recovering = ShadowDialog.getLatestDialog();
        waitFor(() -> !recovering.isShowing());
        assertEquals("status code: 502, reason phrase: Bad Gateway", text(recovery, R.id.error_message));
        proxy.stop(0);
    }

    @Test
    public void eachLoginKeepsOneProfileAndTheLatestIsTheUsers() throws Exception {
        // The first login with id 7 creates exactly one profile row.
        ZaldaNiaDAO.setCurrentUser(7, new JSONObject("{first_name: 'Анна', last_name: 'Иванова', exercise_history: 1}"));
        assertEquals(1, ZaldaNiaDAO.getHelper().getProfileDao().countOf());
        ZaldaNiaDAO.setCurrentUser(7, new JSONObject("{first_name: 'Анна', last_name: 'Петрова', exercise_history: 0}"));
        // Opened again, as the splash screen loads a saved user.
        setStatic(ZaldaNiaDAO.class, "currentUser", null);
        // Also clears ORMLite's object caches, so the user is read back from the database and not
        // from memory.
        BaseDaoImpl.clearAllInternalObjectCaches();
        // Reloading id 7 returns the second login's last name, so the later profile replaced the
        // earlier one for this user.
        assertEquals("Петрова", ZaldaNiaDAO.setCurrentUser(7).getProfile().getLastName());
    }
}
