/*
 * Drives the single-workout screen, RecordActivity, against the account and trains that signUp
 * syncs from the server. Each test first makes a record through the records screen's add menu with
 * addRecord, then opens it with open, which passes only the local inner id. Tests that check
 * server ids or server rows call waitForPosted and refresh first, because posting happens in the
 * background and fills in the id later. The helpers build a past workout, read the list's row
 * titles and accept the latest dialog, and the tests use them in that order.
 */
package ru.zaldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zaldania.app.ExerciseActivity;
import ru.zaldania.app.ExercisesActivity;
import ru.zaldania.app.RecordActivity;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Approach;
import ru.zaldania.dataset.entities.ExerciseAtRecord;
import ru.zaldania.dataset.entities.Record;

public class RecordTest extends Harness {

    /**
     * Goes back one calendar day from now and keeps the current time of day; GregorianCalendar
     * rolls the month and year when needed, so the first of a month becomes the last day of the
     * one before.
     */
    static Date yesterday() {
        GregorianCalendar day = new GregorianCalendar();
        day.add(Calendar.DAY_OF_MONTH, -1);
        return day.getTime();
    }

    /**
     * The screen looks the record up by its local inner id, so it can open a record that has no
     * server id yet.
     */
    static RecordActivity open(Record record) {
        Bundle data = new Bundle();
        data.putInt("id", record.getInnerId());
        return start(RecordActivity.class, new Intent(context(), RecordActivity.class).putExtra("data", data));
    }

    /** A workout of yesterday from train 201, started then, each approach lifting 100 kg. */
    static Record pastWorkout() throws Exception {
        // The record is made on yesterday's list, so it belongs to a day before today's workouts
        // in the other tests.
        Record past = addRecord(recordsOf(yesterday()), 201);
        // A start time makes this an earlier workout. The start tests then expect 100.0 on every
        // approach that a new start or an added exercise copies from it.
        past.setStartTime(yesterday().getTime());
        past.update();
        for (ExerciseAtRecord entry : past.getExercisesAtTrain()) {
            for (Approach approach : entry.getApproaches()) {
                // Each approach is saved one at a time, because setting the param alone changes
                // only the object in memory.
                approach.setParam(100.0);
                approach.update();
            }
        }
        return past;
    }

    /**
     * Reads the input adapter and not getAdapter, because the list's own adapter puts the header
     * at position 0 (headerShowsTheTraining reads it there). Position i here is therefore the i-th
     * exercise.
     */
    static List<String> titles(RecordActivity screen) {
        DragSortListView list = (DragSortListView) screen.findViewById(R.id.list);
        ListAdapter rows = list.getInputAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Passing a null convertView inflates a fresh row each time, so the title shows the
            // adapter's current order and not a recycled view.
            titles.add(((TextView) rows.getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static void confirm() {
        // Only the latest dialog is clicked, so a test must call this right after the dialog it
        // means to accept appears.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the click posted, so the test's next asserts
        // see the deletion or the finished screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void headerShowsTheTraining() throws Exception {
        signUp("anna");
        RecordActivity screen = open(addRecord(recordsOf(yesterday()), 201));
        DragSortListView list = (DragSortListView) screen.findViewById(R.id.list);
        // Position 0 of the wrapping adapter is the header that describes the training, not an
        // exercise row.
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("2", ((TextView) header.findViewById(R.id.exercise_count)).getText().toString());
        assertEquals("Грудь и ноги", ((TextView) header.findViewById(R.id.name)).getText().toString());
        assertEquals("Грудь, Трицепс, Ноги", ((TextView) header.findViewById(R.id.muscles)).getText().toString());
        // A past record that was never started shows the red indicator, as it does on the records
        // list.
        assertEquals(R.drawable.calendar_cell_red_background,
                shadowOf(header.findViewById(R.id.indicator).getBackground()).getCreatedFromResId());
        // Only the two exercises of train 201 appear; the header is not counted, because titles
        // reads the input adapter.
        assertEquals(Arrays.asList("Жим штанги лёжа", "Приседания"), titles(screen));
    }

    @Test
    public void startFillsApproachesFromTheLastWorkoutAndOpensTheFirstExercise() throws Exception {
        signUp("anna");
        pastWorkout();
        Record today = addRecord(recordsOf(new Date()), 201);
        RecordActivity screen = open(today);
        // next reads one queue for the whole app, so starts left over from signUp and addRecord
        // are drained here. The first start seen after the click is then the one the button
        // caused.
        while (next(screen) != null) {
            // the screens opened before
        }
        screen.findViewById(R.id.activate_train_button).performClick();
        Intent[] opened = new Intent[1];
        // The array gets around the lambda's need for an effectively final variable. waitFor keeps
        // idling until the screen has started something, because the start finishes in a callback
        // and not at once.
        waitFor(() -> (opened[0] = next(screen)) != null);
        assertEquals(ExerciseActivity.class.getName(), opened[0].getComponent().getClassName());
        // The screen saved the start time on its own copy of the record, so this object must
        // reload it from the database.
        today.refresh();
        assertTrue(today.getStartTime() > 0);
        // Once the workout has started, the same button switches to its finish label.
        assertEquals(context().getString(R.string.record_activity_finish_train_button),
                text(screen, R.id.activate_train_button));
        for (ExerciseAtRecord entry : today.getExercisesAtTrain()) {
            for (Approach approach : entry.getApproaches()) {
                // Every copied approach carries the 100.0 set by pastWorkout, which shows that the
                // start filled them from the last workout of train 201.
                assertEquals(100.0, approach.getParam(), 0);
            }
        }
    }

    @Test
    public void startOfAOneExerciseTrainingOpensIt() throws Exception {
        signUp("anna");
        // Train 202 has exactly one exercise, so there is no list to choose from, and the start
        // opens that exercise itself.
        Record cardio = addRecord(recordsOf(new Date()), 202);
        RecordActivity screen = open(cardio);
        while (next(screen) != null) {
            // the screens opened before
        }
        screen.findViewById(R.id.activate_train_button).performClick();
        Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = next(screen)) != null);
        assertEquals(ExerciseActivity.class.getName(), opened[0].getComponent().getClassName());
        ExerciseAtRecord only = cardio.getExercisesAtTrain().iterator().next();
        // The intent names the exercise entry and its record by their local inner ids, inside a
        // bundle called "data".
        assertEquals((int) only.getInnerId(), opened[0].getBundleExtra("data").getInt("id"));
        assertEquals((int) cardio.getInnerId(), opened[0].getBundleExtra("data").getInt("record_id"));
    }

    @Test
    public void finishNeedsAnExerciseThenSavesSyncsAndOffersSharing() throws Exception {
        signUp("anna");
        Record record = addRecord(recordsOf(new Date()), 202);
        // The first record's posting is waited for so that it does not overlap the second record's
        // posting later in this test.
        waitForPosted();
        // A start time one minute back puts the button into finish mode, so the next click tries
        // to finish the workout.
        record.setStartTime(System.currentTimeMillis() - 60000);
        record.update();
        RecordActivity screen = open(record);

        ExerciseAtRecord only = record.getExercisesAtTrain().iterator().next();
        // Removes the record's only entry; the screen is opened again so that it reads the now
        // empty list.
        only.delete();
        screen = open(record);
        screen.findViewById(R.id.activate_train_button).performClick();
        // Finishing with no exercises stops at a toast and sends nothing.
        assertEquals("Нет упражнений", ShadowToast.getTextOfLatestToast());

        record = addRecord(recordsOf(new Date()), 202);
        waitForPosted();
        // Reloads the id that posting stored, because server.row below looks the train up by that
        // server id.
        record.refresh();
        record.setStartTime(System.currentTimeMillis() - 60000);
        record.update();
        screen = open(record);
        screen.findViewById(R.id.activate_train_button).performClick();
        // The record is copied to a variable that is never reassigned, so the lambda can capture
        // it.
        Record finished = record;
        // The finish is confirmed on the server's trains row, and the share dialog is read only
        // after that.
        waitFor(() -> server.row("trains", finished.getId()).getLong("finish_time") > 0);
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Рассказать друзьям", shadowOf(share).getTitle().toString());
        // The negative button turns down sharing, and the screen then closes.
        share.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dropsGiveTheMovedExerciseAnOrderBetweenItsNewNeighbours() throws Exception {
        signUp("anna");
        Record record = addRecord(recordsOf(new Date()), 201);
        RecordActivity screen = open(record);
        // The add menu opens the exercise picker for a result; the chosen ids replace the record's
        // set of exercises.
        shadowOf(screen).clickMenuItem(R.id.menu_add);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        Bundle chosen = new Bundle();
        // Ids 101 and 102 are already on the record from train 201, so only 103 is new, and it
        // lands last.
        chosen.putIntArray("ids", new int[]{101, 102, 103});
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", chosen));
        waitForPosted();
        screen = open(record);
        assertEquals(Arrays.asList("Жим штанги лёжа", "Приседания", "Тяга гантели в наклоне"), titles(screen));

        DragSortListView list = (DragSortListView) screen.findViewById(R.id.list);
        // Each drop gives the moved row an order that lies between its new neighbours. The
        // assertion after it checks the order the screen now shows, which it reads back from its
        // data.
        list.moveItem(2, 0);
        assertEquals(Arrays.asList("Тяга гантели в наклоне", "Жим штанги лёжа", "Приседания"), titles(screen));
        // Moving the first row down one place puts it between the two rows that were below it.
        list.moveItem(0, 1);
        assertEquals(Arrays.asList("Жим штанги лёжа", "Тяга гантели в наклоне", "Приседания"), titles(screen));
        // A move to the last place has only one neighbour, and the list ends up as it started.
        list.moveItem(1, 2);
        assertEquals(Arrays.asList("Жим штанги лёжа", "Приседания", "Тяга гантели в наклоне"), titles(screen));
    }

    @Test
    public void aDropDownNextToExercisesWithoutOrderGivesThemOne() throws Exception {
        signUp("anna");
        // Made while the server is away: its exercises have no order yet.
        server.stop();
        Record record = addRecord(recordsOf(new Date()), 201);
        RecordActivity screen = open(record);
        ((DragSortListView) screen.findViewById(R.id.list)).moveItem(0, 1);
        assertEquals(Arrays.asList("Приседания", "Жим штанги лёжа"), titles(screen));
    }

    @Test
    public void rowIdsBelowAnUnsyncedExerciseAreTheirOwn() throws Exception {
        signUp("anna");
        // Train 202 has one exercise, which becomes synced once posting ends and refresh has
        // loaded its server id.
        Record record = addRecord(recordsOf(new Date()), 202);
        waitForPosted();
        record.refresh();
        ExerciseAtRecord synced = record.getExercisesAtTrain().iterator().next();
        server.stop();
        ExerciseAtRecord offline = new ExerciseAtRecord();
        offline.setExercise(synced.getExercise());
        offline.setRecord(record);
        // With the server stopped, this entry is never posted and keeps no server id. Its order of
        // 0.0 places it above the synced one.
        offline.setOrder(0.0);
        offline.create();

        RecordActivity screen = open(record);
        DragSortListView list = (DragSortListView) screen.findViewById(R.id.list);
        // The synced entry is at position 1, below the unsynced row, and its row id is still its
        // own server id.
        assertEquals((long) synced.getId(), list.getInputAdapter().getItemId(1));
    }

    @Test
    public void deletingAnExerciseOrTheTrainingAsksFirstAndQueuesTheServerDelete() throws Exception {
        signUp("anna");
        Record record = addRecord(recordsOf(new Date()), 201);
        waitForPosted();
        record.refresh();
        ExerciseAtRecord bench = record.getExercisesAtTrain().iterator().next();
        RecordActivity screen = open(record);
        DragSortListView list = (DragSortListView) screen.findViewById(R.id.list);
        // Clicks the delete button inside the first exercise row, which is the bench press, and
        // gets a confirmation dialog.
        list.getInputAdapter().getView(0, null, list).findViewById(R.id.delete_exercise_at_train_button).performClick();
        assertEquals("Действительно хотите удалить упражнение?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertEquals(Arrays.asList("Приседания"), titles(screen));
        // The deletion reaches the server as a deleted flag of 1 on that entry's row, not as a
        // removed row.
        waitFor(() -> server.row("exerciseattrain", bench.getId()).getInt("deleted") == 1);

        screen.findViewById(R.id.delete_train_button).performClick();
        // Before the dialog is confirmed nothing happens; the screen stays open.
        assertFalse(screen.isFinishing());
        confirm();
        assertTrue(screen.isFinishing());
        // Confirming removes the record from the local database by its inner id, and its server
        // row is then flagged as deleted.
        assertFalse(ZaldaNiaDAO.getHelper().getRecordDao().idExists(record.getInnerId()));
        waitFor(() -> server.row("trains", record.getId()).getInt("deleted") == 1);
    }

    @Test
    public void addMenuPassesTheExercisesAndItsResultAddsAndRemoves() throws Exception {
        signUp("anna");
        pastWorkout();
        Record today = addRecord(recordsOf(new Date()), 202);
        // A start time one minute back makes this record started, so exercises added to it copy
        // approaches from the last workout.
        today.setStartTime(System.currentTimeMillis() - 60000);
        today.update();
        RecordActivity screen = open(today);
        shadowOf(screen).clickMenuItem(R.id.menu_add);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ExercisesActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker receives the record's current exercises as ids, here only the running
        // exercise of train 202.
        assertEquals("[104]", Arrays.toString(pick.intent.getBundleExtra("data").getIntArray("ids")));

        // Running is dropped, the bench press added: a started training takes its last approaches.
        Bundle chosen = new Bundle();
        chosen.putIntArray("ids", new int[]{101});
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", chosen));
        // The list is rebuilt after a callback, so the test waits for its titles rather than
        // asserting them at once.
        waitFor(() -> titles(screen).equals(Arrays.asList("Жим штанги лёжа")));
        // Entries point at their record by its local inner id, so the query uses record_id with
        // getInnerId.
        ExerciseAtRecord bench = ZaldaNiaDAO.getHelper().getExerciseAtRecordDao().queryForEq("record_id", today.getInnerId()).get(0);
        List<Double> params = new ArrayList<Double>();
        for (Approach approach : ZaldaNiaDAO.getHelper().getApproachDao().queryForEq("exerciseAtRecord_id", bench.getInnerId())) {
            params.add(approach.getParam());
        }
        // The added bench press gets the two approaches of 100.0 from pastWorkout.
        assertEquals(Arrays.asList(100.0, 100.0), params);
    }
}
