package ru.zaldania;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import ru.zaldania.app.AuthActivity;
import ru.zaldania.app.CalendarActivity;
import ru.zaldania.app.SplashScreenActivity;

public class StartTest extends Harness {

    @Test
    public void newInstallOpensLogin() {
        SplashScreenActivity splash = start(SplashScreenActivity.class, null);
        assertEquals(AuthActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void savedUserSyncsAndOpensCalendar() throws Exception {
        SplashScreenActivity splash = signUp("anna");
        assertEquals(CalendarActivity.class.getName(), next(splash).getComponent().getClassName());
    }
}
