/*
 * Tests ShareActivity, the summary text it logs, the login web views it stacks for providers that
 * are not yet connected, and what happens when a login is denied, a login fails or a post fails.
 * It also checks that the Spring VKontakte configuration registers a connection factory.
 * finishedWorkout builds one finished record. intent and share open the screen for that record's
 * inner id with a list of provider indices.
 */
package ru.zaldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.social.connect.ConnectionData;
import org.springframework.social.connect.ConnectionFactoryLocator;
import org.springframework.social.connect.support.OAuth2ConnectionFactory;
import org.springframework.social.oauth2.GrantType;
import org.springframework.social.oauth2.OAuth2Parameters;
import org.springframework.social.vkontakte.api.VKontakte;
import org.springframework.social.vkontakte.config.annotation.EnableVKontakte;

import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Approach;
import ru.zaldania.dataset.entities.Exercise;
import ru.zaldania.dataset.entities.ExerciseAtRecord;
import ru.zaldania.dataset.entities.Record;
import ru.zaldania.social.ShareActivity;
import ru.zaldania.social.SocialManager;
import ru.zaldania.social.auth.view.FacebookWebView;
import ru.zaldania.social.auth.view.VKontakteWebView;

public class ShareTest extends Harness {

    /** Train 201's workout plus 20 minutes of running, one hour, two minutes and three seconds long. */
    private Record finishedWorkout() throws Exception {
        signUp("anna");
        Record record = addRecord(recordsOf(new Date()), 201);
        // The running entry is added beside train 201's two exercises, which gives the three
        // exercises the summary counts.
        ExerciseAtRecord running = new ExerciseAtRecord();
        running.setExercise(ZaldaNiaDAO.getHelper().getExerciseDao().queryForId(104));
        running.setRecord(record);
        running.create();
        Approach approach = new Approach();
        // A number of 20 on this approach is what the summary reports as 20 minutes of cardio.
        approach.setNumber(20);
        approach.setParam(3000.0);
        approach.setExerciseAtRecord(running);
        approach.create();
        record.setStartTime(1700000000000L);
        // A finish time 3723000 ms after the start gives the 01:02:03 duration, the same value as
        // in RulesTest.
        record.setFinishTime(1700000000000L + 3723000L);
        record.update();
        return record;
    }

    private static Intent intent(Record record, int... providers) {
        return new Intent(context(), ShareActivity.class)
                .putExtra("record", record.getInnerId()).putExtra("share_providers", providers);
    }

    private static ShareActivity share(Record record, int... providers) {
        return start(ShareActivity.class, intent(record, providers));
    }

    private static FrameLayout holder(ShareActivity screen) {
        return (FrameLayout) screen.findViewById(R.id.holder);
    }

    @Test
    public void textSumsWeightCardioAndDuration() throws Exception {
        Record record = finishedWorkout();
        share(record);
        String text = null;
        // The loop keeps the last message logged under the ShareActivity tag, which is taken to be
        // the summary.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShareActivity")) {
            text = item.msg;
        }
        assertEquals("Выполнено упражнений: 3\n Общий поднятый вес: 2,120.0 кг\n Кардио: 20 мин\n"
                + " Время тренировки: 01:02:03", text);
    }

    @Test
    public void providersNotConnectedShowTheirLoginAndBackRemovesThem() throws Exception {
        ShareActivity screen = share(finishedWorkout(), 0, 1);
        // Provider 0 adds a Facebook login view and provider 1 a VKontakte one, stacked in that
        // order in the holder.
        assertEquals(2, holder(screen).getChildCount());
        assertTrue(holder(screen).getChildAt(0) instanceof FacebookWebView);
        assertTrue(holder(screen).getChildAt(1) instanceof VKontakteWebView);

        // Each back press removes the newest login view; the screen closes only when the holder is
        // empty.
        screen.onBackPressed();
        assertEquals(1, holder(screen).getChildCount());
        assertTrue(holder(screen).getChildAt(0) instanceof FacebookWebView);
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertEquals(0, holder(screen).getChildCount());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void loginViewsOutlastAResumeAndMayFailAfterBack() throws Exception {
        Record record = finishedWorkout();
        // Twitter's request token is never fetched: its page waits for its callback.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // The screen is started for providers 0 and 2 while tasks are held back, so the Twitter
        // page keeps waiting.
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, intent(record, 0, 2)).setup();
        // A pause and resume must not rebuild or drop the login views.
        controller.pause().resume();
        ShareActivity screen = controller.get();
        assertEquals(2, holder(screen).getChildCount());

        WebView facebook = (WebView) holder(screen).getChildAt(0);
        WebView twitter = (WebView) holder(screen).getChildAt(1);
        // Two back presses remove both views and close the screen, but the web view clients can
        // still receive redirects after that.
        screen.onBackPressed();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        shadowOf(facebook).getWebViewClient().shouldOverrideUrlLoading(facebook,
                "https://www.facebook.com/connect/login_success.html?error=access_denied");
        assertEquals("Вход отклонён", ShadowToast.getTextOfLatestToast());
        shadowOf(twitter).getWebViewClient().shouldOverrideUrlLoading(twitter, "zaldania://twitter-callback?denied=1");
        // Twitter's denied callback adds a second toast, which makes two in all.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void failedLoginSaysWhyAndGoes() throws Exception {
        ShareActivity screen = share(finishedWorkout(), 2);
        // When a login fails, the screen removes its view and shows a toast that starts with the
        // failure text.
        waitFor(() -> holder(screen).getChildCount() == 0);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Не удалось войти: "));
    }

    @Test
    public void failedPostLeavesTheRecordUnshared() throws Exception {
        Record record = finishedWorkout();
        // A VKontakte connection built from fixed data is stored, so provider 1 counts as
        // connected and shows no login view.
        SocialManager.getConectionRepository().addConnection(SocialManager.getVKontakteConnectionFactory()
                .createConnection(new ConnectionData("vkontakte", "42", null, null, null, "token", null, null, null)));
        assertTrue(SocialManager.isVKontakteConnected());

        ShareActivity screen = share(record, 1);
        assertEquals(0, holder(screen).getChildCount());
        waitFor(screen::isFinishing);
        // The post fails, the screen shows a sharing error and closes, and after a refresh the
        // record still has no VKontakte share flag.
        assertEquals("Sharing error", ShadowToast.getTextOfLatestToast());
        record.refresh();
        assertFalse(record.getShared_vk());
    }

    /**
     * A Spring configuration class whose only job is to carry the annotation that sets up
     * VKontakte with a given app id and secret.
     */
    @EnableVKontakte(appId = "4242", appSecret = "secret")
    static class VKontakteConfig {
    }

    @Test
    public void enableVKontakteRegistersItsConnectionFactory() {
        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(VKontakteConfig.class);
        OAuth2ConnectionFactory<VKontakte> factory = (OAuth2ConnectionFactory<VKontakte>)
                spring.getBean(ConnectionFactoryLocator.class).getConnectionFactory(VKontakte.class);
        String url = factory.getOAuthOperations().buildAuthorizeUrl(GrantType.AUTHORIZATION_CODE, new OAuth2Parameters());
        // The authorize URL points at VKontakte's OAuth endpoint with the configured app id as
        // client_id.
        assertTrue(url, url.startsWith("https://oauth.vk.com/authorize?client_id=4242&"));
        spring.close();
    }
}
