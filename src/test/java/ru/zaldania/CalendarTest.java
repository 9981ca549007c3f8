/*
 * Robolectric tests of the calendar screen cover several behaviours: how each day cell is coloured
 * and given an icon from the records saved for that day, month paging with the arrow buttons,
 * opening a day's records with a tap, the refresh menu pulling in a change made on the server, and
 * the confirmation shown on back. Records are built and saved through the Record entity for a
 * newly signed-up user, and then the activity is started. Cells are inspected by asking the grid's
 * adapter for views. position pages months with the arrows until the wanted day appears, so look
 * can reach days outside the current month. Because of that paging, a test starts a fresh activity
 * whenever it needs paging to begin again from the current month.
 */
package ru.zaldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.zaldania.app.CalendarActivity;
import ru.zaldania.app.RecordsActivity;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Record;
import ru.zaldania.utils.DateUtils;

public class CalendarTest extends Harness {
    /**
     * Month names indexed by Calendar.MONTH, where 0 is January. title uses them to build the
     * expected header text, for example the March entry followed by a space and the year.
     */
    private static final String[] MONTHS = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь", "Июль",
            "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};

    /**
     * Keeps the current time of day and moves the date by offset days, so negative values reach
     * into the past. GregorianCalendar.add rolls the month and year when the shift crosses a
     * boundary, so day(1) on the last day of a month lands in the next month.
     */
    private static Date day(int offset) {
        GregorianCalendar day = new GregorianCalendar();
        day.add(Calendar.DAY_OF_MONTH, offset);
        return day.getTime();
    }

    /**
     * Saves one record on the given day for the current user. A finished record starts at the
     * day's instant and ends 3600000 ms (one hour) later. An unfinished one keeps both times at 0.
     */
    private static void record(Date day, boolean finished) {
        Record record = new Record();
        record.setName("Тренировка");
        record.setStartDate(day);
        record.setStartTime(finished ? day.getTime() : 0);
        record.setFinishTime(finished ? day.getTime() + 3600000 : 0);
        record.setUser(ZaldaNiaDAO.getCurrentUser());
        record.create();
    }

    /**
     * Builds the header text the calendar is expected to show for the day's month, for example the
     * January name followed by the year.
     */
    private static String title(Date day) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(day);
        return MONTHS[calendar.get(Calendar.MONTH)] + " " + calendar.get(Calendar.YEAR);
    }

    /** The grid position showing the day, paging months with the arrows until it is shown. */
    private static int position(CalendarActivity calendar, Date day) {
        GridView grid = (GridView) calendar.findViewById(R.id.days);
        // The loop scans the shown month, then clicks an arrow, and repeats three times. That
        // covers the current month and two more in the day's direction before giving up.
        for (int turn = 0; turn < 3; turn++) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // Each cell view carries its Date as a tag. isSameDay compares only the calendar
                // day, so the time of day kept by day() does not matter.
                if (DateUtils.isSameDay((Date) grid.getAdapter().getView(i, null, grid).getTag(), day)) {
                    return i;
                }
            }
            // Past days page left and everything else pages right. Today is always found in the
            // first scan, before any click.
            calendar.findViewById(day.before(new Date()) ? R.id.calendar_left : R.id.calendar_right).performClick();
        }
        throw new AssertionError("no cell for " + day);
    }

    /** The cell's background and icon resources. */
    private static int[] look(CalendarActivity calendar, Date day) {
        GridView grid = (GridView) calendar.findViewById(R.id.days);
        View cell = grid.getAdapter().getView(position(calendar, day), null, grid);
        ImageView icon = (ImageView) cell.findViewById(R.id.icon);
        // The icon counts as drawn only if it holds a BitmapDrawable that has a bitmap. Otherwise
        // index 1 is 0, which is how a day without an icon reads.
        boolean drawn = icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap() != null;
        // getCreatedFromResId returns the drawable resource id that Robolectric recorded when it
        // loaded the drawable, so the result can be compared with R.drawable constants.
        return new int[]{shadowOf(cell.getBackground()).getCreatedFromResId(),
                drawn ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0};
    }

    /**
     * Starts CalendarActivity through the harness without an intent.
     */
    private static CalendarActivity calendar() {
        return start(CalendarActivity.class, null);
    }

    @Test
    public void daysAreColouredByTheirRecords() throws Exception {
        signUp("anna");
        // The future days hold two finished records on +1, one unfinished on +2, and one of each
        // on +3. The past days mirror this on -1, -2 and -3. Finished records count 2+1+2+1 = 6,
        // which is the label's number.
        record(day(1), true);
        record(day(1), true);
        record(day(2), false);
        record(day(3), true);
        record(day(3), false);
        record(day(-1), true);
        record(day(-1), true);
        record(day(-2), false);
        record(day(-3), true);
        record(day(-3), false);

        CalendarActivity calendar = calendar();
        assertEquals(title(new Date()), ((android.widget.TextView) calendar.findViewById(R.id.calendar_title)).getText().toString());
        assertEquals("Закончено тренировок - 6", text(calendar, R.id.calendar_label));
        // Today has no record and still gets the violet background that marks the current day.
        assertEquals(R.drawable.calendar_cell_violet_background, look(calendar, new Date())[0]);
        // A future day with one finished and one unfinished record is blue. A day with only an
        // unfinished record shows the dumbbell icon, and a day with only finished records is
        // green.
        assertEquals(R.drawable.calendar_cell_blue_background, look(calendar, day(3))[0]);
        assertEquals(R.drawable.dumbbell, look(calendar, day(2))[1]);
        assertEquals(R.drawable.calendar_cell_green_background, look(calendar, day(1))[0]);

        // A fresh activity makes paging start again from the current month before the past days
        // are checked.
        calendar = calendar();
        // In the past, a day with only finished records is green with a glad smile, one with only
        // unfinished records is red with a sad smile, and a mixed day is yellow with a normal
        // smile. A day with no records, like day(-20), keeps the normal background.
        assertEquals(R.drawable.calendar_cell_green_background, look(calendar, day(-1))[0]);
        assertEquals(R.drawable.smile_glad, look(calendar, day(-1))[1]);
        assertEquals(R.drawable.calendar_cell_red_background, look(calendar, day(-2))[0]);
        assertEquals(R.drawable.smile_sad, look(calendar, day(-2))[1]);
        assertEquals(R.drawable.calendar_cell_yellow_background, look(calendar, day(-3))[0]);
        assertEquals(R.drawable.smile_normal, look(calendar, day(-3))[1]);
        assertEquals(R.drawable.calendar_cell_normal_background, look(calendar, day(-20))[0]);
    }

    @Test
    public void arrowsPageMonthsAndATapOpensTheDay() throws Exception {
        signUp("anna");
        CalendarActivity calendar = calendar();
        GregorianCalendar month = new GregorianCalendar();
        GridView grid = (GridView) calendar.findViewById(R.id.days);
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The grid holds whole weeks, so its count is a multiple of 7 and at least the month's
        // length. It may include padding cells from the neighbouring months.
        assertTrue(grid.getAdapter().getCount() % 7 == 0 && grid.getAdapter().getCount() >= days);

        // One click right and then two clicks left end one month before the current one. The month
        // variable follows the same moves through add.
        calendar.findViewById(R.id.calendar_right).performClick();
        month.add(Calendar.MONTH, 1);
        assertEquals(title(month.getTime()), text(calendar, R.id.calendar_title));
        calendar.findViewById(R.id.calendar_left).performClick();
        calendar.findViewById(R.id.calendar_left).performClick();
        month.add(Calendar.MONTH, -2);
        assertEquals(title(month.getTime()), text(calendar, R.id.calendar_title));

        // A fresh activity undoes the paging above, so position finds today in the first scan.
        calendar = calendar();
        grid = (GridView) calendar.findViewById(R.id.days);
        int position = position(calendar, new Date());
        View cell = grid.getAdapter().getView(position, null, grid);
        // The item id is passed as the position itself.
        grid.performItemClick(cell, position, position);
        Intent opened = next(calendar);
        assertEquals(RecordsActivity.class.getName(), opened.getComponent().getClassName());
        // The tapped day reaches RecordsActivity as a millisecond timestamp under "timestamp"
        // inside the "date" bundle.
        assertTrue(DateUtils.isSameDay(new Date(), new Date(opened.getBundleExtra("date").getLong("timestamp"))));
    }

    @Test
    public void refreshSyncsAndRedraws() throws Exception {
        signUp("anna");
        // A record for yesterday is made through the harness from 201 and posted. It has no finish
        // time, so its cell is red below.
        Record record = addRecord(recordsOf(day(-1)), 201);
        waitForPosted();
        // The device's own times reach the server first, as any sync sends them.
        fetchMeta();
        record.refresh();
        CalendarActivity calendar = calendar();
        assertEquals(R.drawable.calendar_cell_red_background, look(calendar, day(-1))[0]);

        // Finished on another device.
        server.edit("trains", record.getId(), "finish_time", System.currentTimeMillis() / 1000);
        calendar = calendar();
        // The refresh item shows a ProgressDialog while it works. The test waits for the dialog to
        // close before reading the cell, which has then turned green.
        shadowOf(calendar).clickMenuItem(R.id.menu_refresh);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertEquals(R.drawable.calendar_cell_green_background, look(calendar, day(-1))[0]);
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        signUp("anna");
        CalendarActivity calendar = calendar();
        calendar.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Действительно хотите выйти?", shadowOf(dialog).getMessage().toString());
        // Back alone only asks the question. The activity finishes only after the positive button
        // is pressed and the main looper runs the work the click posted.
        assertFalse(calendar.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calendar.isFinishing());
    }
}
