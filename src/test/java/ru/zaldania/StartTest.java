package ru.zaldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.zaldania.app.AuthActivity;
import ru.zaldania.app.CalendarActivity;
import ru.zaldania.app.SplashScreenActivity;
import ru.zaldania.dataset.ZaldaNiaDAO;

public class StartTest extends Harness {

    @Test
    public void newInstallOpensLogin() {
        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        // With nobody signed up, the splash is already finishing right after start, so unlike the
        // saved-user tests no waitFor is needed.
        assertEquals(AuthActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void savedUserLoadsProfileSyncsAndOpensCalendar() throws Exception {
        signUp("anna");
        prefs().edit().remove("exercise_history").commit();
        // Clearing the cached user forces ZaldaNiaDAO to load it anew, as a fresh process would.
        setStatic(ZaldaNiaDAO.class, "currentUser", null);

        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        waitFor(splash::isFinishing);
        assertEquals(CalendarActivity.class.getName(), next(splash).getComponent().getClassName());
        assertEquals("Обновление списка тренировок", text(splash, R.id.progress_label));
        // The profile fetch finishes after the hand-off, so the flag is awaited rather than read
        // at once.
        waitFor(() -> prefs().contains("exercise_history"));
        assertTrue(prefs().getBoolean("exercise_history", false));
        assertEquals(2, ZaldaNiaDAO.getCurrentUser().getTrains().size());
    }

    @Test
    public void failedSyncStillOpensCalendar() throws Exception {
        signUp("anna");
        setStatic(ZaldaNiaDAO.class, "currentUser", null);
        // With the server stopped every sync request fails, yet the splash must still reach the
        // calendar.
        server.stop();

        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        waitFor(splash::isFinishing);
        assertEquals(CalendarActivity.class.getName(), next(splash).getComponent().getClassName());
    }
}
