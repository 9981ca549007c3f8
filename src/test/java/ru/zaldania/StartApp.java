package ru.zaldania;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import ru.zaldania.app.SplashScreenActivity;
import ru.zaldania.dataset.ZaldaNiaDAO;

/**
 * The README's start command (not part of the test suite): the app's launcher activity through
 * ZaldaNiaApplication under Robolectric, against the stand-in server on 127.0.0.1. It prints each
 * screen it reaches and what the screen shows. With -Dstart.user=NAME the person first signs up
 * on the login screen, then opens the app again as a saved user.
 */
public class StartApp extends Harness {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user", "");
        Activity screen = launch();
        if (!user.isEmpty()) {
            show(signUp(user));
            setStatic(ZaldaNiaDAO.class, "currentUser", null);
            screen = launch();
        }
        System.out.println("The app stays on " + screen.getClass().getSimpleName());
    }

    /** Opens the launcher activity and follows it to the screen it hands on to. */
    private Activity launch() throws Exception {
        Activity splash = start(SplashScreenActivity.class, null);
        waitFor(splash::isFinishing);
        show(splash);
        Intent intent = next(splash);
        Activity screen = start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        show(screen);
        return screen;
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        show(screen.getWindow().getDecorView(), "   ");
    }

    private static void show(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 || !(text instanceof EditText) ? text.getText().toString()
                    : "[" + text.getHint() + "]";
            if (!shown.trim().isEmpty()) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
            }
        } else if (view instanceof android.widget.AdapterView) {
            android.widget.Adapter adapter = ((android.widget.AdapterView<?>) view).getAdapter();
            StringBuilder items = new StringBuilder();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                View item = adapter.getView(i, null, (ViewGroup) view);
                TextView first = item instanceof TextView ? (TextView) item : firstText(item);
                items.append(first == null ? "?" : first.getText()).append(' ');
            }
            System.out.println(indent + view.getClass().getSimpleName() + ": " + items.toString().trim());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static TextView firstText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = firstText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
