/*
 * Tests the day's record list (RecordsActivity), the train picker (AddRecordActivity), and how a
 * chosen train becomes a local record that is then posted to the server. The row, text and
 * indicator helpers inflate one list row and read a label or the drawable resource behind its
 * status indicator. The tests check that the indicator shows blue for a new record today, red for
 * an unfinished record from yesterday and green for a finished one. They also check that clicking
 * a row opens a record or offers sharing.
 */
package ru.zaldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zaldania.app.AddRecordActivity;
import ru.zaldania.app.RecordActivity;
import ru.zaldania.app.RecordsActivity;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Approach;
import ru.zaldania.dataset.entities.ExerciseAtRecord;
import ru.zaldania.dataset.entities.Record;
import ru.zaldania.social.ShareActivity;

public class RecordsTest extends Harness {

    /**
     * getView with a null convertView inflates a new row from the adapter's current data, so the
     * values read are the ones the list would show now.
     */
    private static View row(Activity activity, int list, int position) {
        ListView view = (ListView) activity.findViewById(list);
        return view.getAdapter().getView(position, null, view);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Compares resource ids and not colours: Robolectric's shadow records which drawable resource
     * the background was created from.
     */
    private static int indicator(View row) {
        return shadowOf(row.findViewById(R.id.indicator).getBackground()).getCreatedFromResId();
    }

    private static Date yesterday() {
        GregorianCalendar day = new GregorianCalendar();
        day.add(Calendar.DAY_OF_MONTH, -1);
        return day.getTime();
    }

    @Test
    public void chosenTrainBecomesARecordOnThatDayAndIsPosted() throws Exception {
        signUp("anna");
        RecordsActivity records = recordsOf(new Date());
        shadowOf(records).clickMenuItem(R.id.menu_add);
        ShadowActivity.IntentForResult pick = shadowOf(records).getNextStartedActivityForResult();
        assertEquals(AddRecordActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker's result carries only the train id; the records screen copies that train into
        // a record dated on the day it shows.
        shadowOf(records).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("train_id", 201));
        // After a fresh install only this record exists, so get(0) is the one just made.
        Record record = ZaldaNiaDAO.getHelper().getRecordDao().queryForAll().get(0);

        assertEquals("Грудь и ноги", record.getName());
        assertEquals(201, (int) record.getParentId());
        assertEquals(2, record.getExercisesAtTrain().size());
        int approaches = 0;
        for (ExerciseAtRecord entry : record.getExercisesAtTrain()) {
            for (Approach approach : entry.getApproaches()) {
                // Every copied approach keeps the rest time from the train, 90000 ms, which is 90
                // seconds.
                assertEquals(90000L, (long) approach.getRestTime());
                approaches++;
            }
        }
        // Train 201's two exercises carry three approaches in all.
        assertEquals(3, approaches);
        waitForPosted();
        // Refresh loads the server id that posting stored, so server.row can find the train by
        // that id.
        record.refresh();
        assertEquals("Грудь и ноги", server.row("trains", record.getId()).getString("name"));

        // The screen is opened again, so its list reads the record as it is saved now.
        records = recordsOf(new Date());
        View row = row(records, R.id.records_list, 0);
        assertEquals("2", text(row, R.id.exercise_count));
        // With a count of 2 the label takes the "упражнения" form, by the plural rule that
        // RulesTest checks.
        assertEquals("упражнения", text(row, R.id.exercises_label));
        assertEquals("Грудь, Трицепс, Ноги", text(row, R.id.muscles));
        // A record made today and not started shows the blue indicator.
        assertEquals(R.drawable.calendar_cell_blue_background, indicator(row));
    }

    @Test
    public void addMenuWithoutTrainsSaysSo() throws Exception {
        signUp("anna");
        // All local trains are deleted, so the add menu has nothing to offer.
        ZaldaNiaDAO.getHelper().getTrainDao().deleteBuilder().delete();
        RecordsActivity records = recordsOf(new Date());
        // The app-wide start queue is drained, so the later check for null sees only what the menu
        // click starts.
        while (next(records) != null) {
            // the screens that signing up opened
        }
        shadowOf(records).clickMenuItem(R.id.menu_add);
        assertEquals("Нет тренировок", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Without trains, the menu shows the alert and starts no picker.
        assertEquals(null, next(records));
    }

    @Test
    public void unfinishedRecordOpensFinishedOneOffersSharing() throws Exception {
        signUp("anna");
        Record open = addRecord(recordsOf(yesterday()), 201);
        Record done = addRecord(recordsOf(yesterday()), 202);
        // Giving the second record both a start and a finish time makes it finished, so it shows
        // green while the untouched first record shows red.
        done.setStartTime(System.currentTimeMillis() - 3600000);
        done.setFinishTime(System.currentTimeMillis());
        done.update();

        RecordsActivity records = recordsOf(yesterday());
        ListView list = (ListView) records.findViewById(R.id.records_list);
        assertEquals(R.drawable.calendar_cell_red_background, indicator(row(records, R.id.records_list, 0)));
        assertEquals(R.drawable.calendar_cell_green_background, indicator(row(records, R.id.records_list, 1)));

        list.performItemClick(row(records, R.id.records_list, 0), 0, 0);
        Intent opened = next(records);
        assertEquals(RecordActivity.class.getName(), opened.getComponent().getClassName());
        // The unfinished record opens RecordActivity with its local inner id inside the "data"
        // bundle.
        assertEquals(open.getInnerId().intValue(), opened.getBundleExtra("data").getInt("id"));

        list.performItemClick(row(records, R.id.records_list, 1), 1, 1);
        // A finished record does not open. It shows a toast and a dialog that offers sharing.
        assertEquals("Тренировка завершена", ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted, which starts ShareActivity and closes the
        // records screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent share = next(records);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(done.getInnerId().intValue(), share.getIntExtra("record", 0));
        // The share screen gets provider indices 0 to 2 and the record's inner id as an int extra.
        assertEquals("[0, 1, 2]", Arrays.toString(share.getIntArrayExtra("share_providers")));
        assertTrue(records.isFinishing());
    }

    @Test
    public void trainListReturnsTheChosenTrain() throws Exception {
        signUp("anna");
        AddRecordActivity pick = start(AddRecordActivity.class, null);
        View first = row(pick, R.id.list, 0);
        assertEquals("Грудь и ноги", text(first, R.id.name));
        assertEquals("2", text(first, R.id.exercise_count));
        assertEquals("Грудь, Трицепс, Ноги", text(first, R.id.muscles));
        // The second train has one exercise, so its label takes the singular form.
        assertEquals("упражнение", text(row(pick, R.id.list, 1), R.id.exercises_label));

        ((ListView) pick.findViewById(R.id.list)).performItemClick(first, 0, 0);
        // Picking a row sets RESULT_OK with the train's id and closes the picker.
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(201, shadowOf(pick).getResultIntent().getIntExtra("train_id", 0));
        assertTrue(pick.isFinishing());

        pick = start(AddRecordActivity.class, null);
        // The home button leaves with RESULT_CANCELED and no train id.
        shadowOf(pick).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pick).getResultCode());
        assertTrue(pick.isFinishing());
    }
}
