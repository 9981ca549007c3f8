/*
 * Robolectric tests of the screen where one record's exercises are done check paging, editing and
 * the rest timer. A ViewPager shows one page per exercise entry, and each page lists its
 * approaches as editable rows. open signs up, adds and posts a record for today built from the
 * given train, and reloads it into the shared record field. show then starts the screen at the
 * entry with the given index, taken from entries sorted by their order column. page, row and leave
 * reach the views the way a user would. leave drives the focus-loss listener that saves a typed
 * value. The tests cover deleting exercises, strength and cardio columns and their saving, adding
 * and deleting approach rows, saving comments, and the single rest timer with its alarm.
 */
package ru.zaldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import ru.zaldania.app.ExerciseActivity;
import ru.zaldania.app.ExerciseDetailsActivity;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Approach;
import ru.zaldania.dataset.entities.ExerciseAtRecord;
import ru.zaldania.dataset.entities.Record;
import ru.zaldania.time.TimeManager;

public class ExerciseTest extends Harness {

    /**
     * Set by open and then read by show and entries, so open must be called before either of them.
     */
    private Record record;

    /** The exercise screen of a synced record from the train, opened at its entry number index. */
    private ExerciseActivity open(int train, int index) throws Exception {
        signUp("anna");
        record = addRecord(recordsOf(new Date()), train);
        waitForPosted();
        // Reloads the record after posting, so later lookups such as server.row use the server id
        // it was given.
        record.refresh();
        return show(index);
    }

    private ExerciseActivity show(int index) throws Exception {
        Bundle data = new Bundle();
        // The screen is told which entry to open by its inner id and which record by the record's
        // inner id.
        data.putInt("id", entries().get(index).getInnerId());
        data.putInt("record_id", record.getInnerId());
        ExerciseActivity screen = start(ExerciseActivity.class, new Intent(context(), ExerciseActivity.class).putExtra("data", data));
        // Running the main looper lets posted UI work, such as building the pager's pages, finish
        // before the test looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private List<ExerciseAtRecord> entries() throws Exception {
        return ZaldaNiaDAO.getHelper().getExerciseAtRecordDao().queryBuilder().orderBy("order", true)
                .where().eq("record_id", record.getInnerId()).query();
    }

    private static ViewPager pager(ExerciseActivity screen) {
        return (ViewPager) screen.findViewById(R.id.pager);
    }

    /** The page of the given exercise, as the pager shows it. */
    private static View page(ExerciseActivity screen, String title) {
        ViewPager pager = pager(screen);
        // Only pages the pager has already created are searched, which are the current one and its
        // neighbours.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (((TextView) page.findViewById(R.id.title)).getText().toString().equals(title)) {
                return page;
            }
        }
        throw new AssertionError("no page " + title);
    }

    /** The row on screen, or one made for the position when the list shows none there. */
    private static View row(View page, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) page.findViewById(R.id.list);
        // A shown row is the list child offset by the first visible position. For example,
        // position 2 with first visible 0 is child 2 if at least three children are laid out;
        // otherwise the adapter builds a detached row.
        int shown = position - list.getFirstVisiblePosition();
        return shown < list.getChildCount() ? list.getChildAt(shown) : list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void leave(View row, int field, String value) {
        EditText edit = (EditText) row.findViewById(field);
        edit.setText(value);
        // setText alone saves nothing. Calling the listener with hasFocus false runs the save that
        // happens when the user leaves the field.
        edit.getOnFocusChangeListener().onFocusChange(edit, false);
    }

    @Test
    public void pagesAreTheExercisesOpenedAtTheOneGiven() throws Exception {
        ExerciseActivity screen = open(201, 1);
        ViewPager pager = pager(screen);
        // Train 201 gives two exercises, and page titles are cut short with "...".
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Жим штанги...", pager.getAdapter().getPageTitle(0).toString());
        assertEquals("Приседания...", pager.getAdapter().getPageTitle(1).toString());
        assertEquals(1, pager.getCurrentItem());

        // Confirming the delete removes the shown squats entry (exercise 102) from both the pager
        // and the database.
        screen.findViewById(R.id.delete_exercise_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getAdapter().getCount());
        int squats = ZaldaNiaDAO.getHelper().getExerciseAtRecordDao().queryForEq("exercise_id", 102).size();
        assertEquals(0, squats);

        // With the last exercise gone, delete has nothing to ask about.
        screen.findViewById(R.id.delete_exercise_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, pager.getAdapter().getCount());
        // A third tap on an empty pager shows no new dialog, so the latest dialog stays the same
        // object.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.delete_exercise_button).performClick();
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void strengthRowsSaveWhatIsTypedAndRowsAreAddedAndDeleted() throws Exception {
        ExerciseActivity screen = open(201, 0);
        View page = page(screen, "Жим штанги лёжа");
        assertEquals("Вес, кг", text(page, R.id.weight));
        assertEquals("Повторы", text(page, R.id.number));
        View first = row(page, 0);
        assertEquals("1", text(first, R.id.order_number));
        // Weight is shown as a double, repetitions as an integer, and rest as minutes:seconds,
        // here 90 seconds.
        assertEquals("60.0", text(first, R.id.weight_edit));
        assertEquals("10", text(first, R.id.number_edit));
        assertEquals("01:30", text(first, R.id.rest_timer));

        leave(first, R.id.weight_edit, "62.5");
        leave(first, R.id.number_edit, "12");
        // The approach is found by its new weight, which proves both edits were saved to the same
        // row.
        Approach approach = ZaldaNiaDAO.getHelper().getApproachDao().queryForEq("param", 62.5).get(0);
        assertEquals(12, (int) approach.getNumber());

        ListView list = (ListView) page.findViewById(R.id.list);
        // A tap on the row at position 2 adds one approach, and the new approach has weight 0 and
        // the 90000 ms (01:30) rest time.
        row(page, 2).performClick();
        assertEquals(5, list.getAdapter().getCount());
        Approach added = ZaldaNiaDAO.getHelper().getApproachDao().queryBuilder().orderBy("inner_id", false).queryForFirst();
        assertEquals(0.0, added.getParam(), 0);
        assertEquals(90000L, (long) added.getRestTime());

        // Deleting the first row's approach reaches the server as the deleted flag set to 1 on
        // that approach, and the test waits for it.
        row(page, 0).findViewById(R.id.delete_button).performClick();
        assertEquals(4, list.getAdapter().getCount());
        waitFor(() -> server.row("approaches", approach.getId()).getInt("deleted") == 1);
    }

    @Test
    public void cardioShowsItsOwnColumnsAndTheInfoButtonOpensDetails() throws Exception {
        ExerciseActivity screen = open(202, 0);
        View page = page(screen, "Бег");
        // For cardio, the same header views are relabelled as distance, heart rate and time.
        assertEquals("Дистанция, м", text(page, R.id.weight));
        assertEquals("ЧСС", text(page, R.id.number));
        assertEquals("Время, мин", text(page, R.id.rest));
        View first = row(page, 0);
        assertEquals("3000.0", text(first, R.id.distance));
        assertEquals("140", text(first, R.id.heardbeat));
        assertEquals("20", text(first, R.id.time));
        // The cardio time field is saved into number and heart rate into param2, as the checks
        // below show.
        leave(first, R.id.time, "25");
        leave(first, R.id.heardbeat, "150");
        Approach approach = ZaldaNiaDAO.getHelper().getApproachDao().queryForAll().get(0);
        approach.refresh();
        assertEquals(25, (int) approach.getNumber());
        assertEquals(150, (int) approach.getParam2());

        page.findViewById(R.id.info_exercise_button).performClick();
        Intent details = next(screen);
        // Other started intents are skipped until the one for ExerciseDetailsActivity, which
        // carries the page's exercise id, 104.
        while (!details.getComponent().getClassName().equals(ExerciseDetailsActivity.class.getName())) {
            details = next(screen);
        }
        assertEquals(104, details.getBundleExtra("data").getInt("id"));
    }

    @Test
    public void commentIsKeptAndSavedWhenThePageIsDraggedOrTheTrainingFinishes() throws Exception {
        ExerciseActivity screen = open(201, 0);
        View page = page(screen, "Жим штанги лёжа");
        ListView list = (ListView) page.findViewById(R.id.list);
        ((EditText) row(page, list.getAdapter().getCount() - 1).findViewById(R.id.comment)).setText("тяжело");
        ((ViewPager.OnPageChangeListener) screen.findViewById(R.id.titles)).onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
        waitFor(() -> "тяжело".equals(ZaldaNiaDAO.getHelper().getExerciseAtRecordDao().queryForEq("exercise_id", 101).get(0).getComment()));

        // With a start time a minute ago, the reopened screen's activate button finishes the
        // training. Then finish_time on the server becomes positive and the second comment reaches
        // the server's exerciseattrain row.
        record.setStartTime(System.currentTimeMillis() - 60000);
        record.update();
        screen = show(0);
        page = page(screen, "Жим штанги лёжа");
        list = (ListView) page.findViewById(R.id.list);
        ((EditText) row(page, list.getAdapter().getCount() - 1).findViewById(R.id.comment)).setText("легко");
        screen.findViewById(R.id.activate_train_button).performClick();
        Record finished = record;
        waitFor(() -> server.row("trains", finished.getId()).getLong("finish_time") > 0);
        waitFor(() -> "легко".equals(server.row("exerciseattrain", entries().get(0).getId()).optString("comment")));
        // After finishing, the screen offers to tell friends.
        assertEquals("Рассказать друзьям", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void restTimerCountsDownRingsAndOnlyOneRuns() throws Exception {
        // The device has a notification sound for the timer's end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        // TimeManager is set up before the screen opens.
        TimeManager.init(context());
        ExerciseActivity screen = open(201, 0);
        View page = page(screen, "Жим штанги лёжа");
        View first = row(page, 0);
        View second = row(page, 1);
        // The first row's approach is found by its 60.0 weight so its timer task can be checked
        // later by inner id.
        Approach firstApproach = ZaldaNiaDAO.getHelper().getApproachDao().queryForEq("param", 60.0).get(0);

        first.findViewById(R.id.rest_timer_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Starting at 01:30 and after 10 seconds of looper time, the display must read between
        // 01:10 and 01:29.
        assertTrue(text(first, R.id.rest_timer), text(first, R.id.rest_timer).matches("01:[12]\\d"));
        // Tapping a running timer's text only reports that the timer is running.
        first.findViewById(R.id.rest_timer).performClick();
        assertEquals("Таймер запущен", ShadowToast.getTextOfLatestToast());

        // The time dialog starts the second row's timer with the seconds given, cancelling the first.
        second.findViewById(R.id.rest_timer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.seconds)).setText("30");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first timer's task is removed once the second timer starts.
        assertFalse(TimeManager.hasTaskForId(firstApproach.getInnerId()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The second timer starts at 30 seconds, so 5 seconds later it reads 00:2x.
        assertTrue(text(second, R.id.rest_timer), text(second, R.id.rest_timer).matches("00:2\\d"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // When the countdown ends, the display returns to the full 00:30. The device vibrates with
        // the pattern: wait 0 ms, vibrate 500, pause 500, vibrate 500.
        assertEquals("00:30", text(second, R.id.rest_timer));
        Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals("[0, 500, 500, 500]", java.util.Arrays.toString(shadowOf(vibrator).getPattern()));
    }
}
