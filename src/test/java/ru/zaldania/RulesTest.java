/*
 * Checks rules that need no screen: plural word forms, day comparison and duration formatting,
 * which record changes mark a record for upload, and how a record's exercises are ordered. The
 * last two tests do not sign up. They create rows directly through the ORM in the fresh database
 * that each test starts with.
 */
package ru.zaldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Exercise;
import ru.zaldania.dataset.entities.ExerciseAtRecord;
import ru.zaldania.dataset.entities.Record;
import ru.zaldania.utils.DateUtils;
import ru.zaldania.utils.Lexical;

public class RulesTest extends Harness {

    @Test
    public void pluralFormsFollowRussianRules() {
        String[] forms = {"упражнение", "упражнения", "упражнений"};
        // Each pair is a count and the index of the expected form. Counts ending in 1 take form 0,
        // except those ending in 11. Counts ending in 2 to 4 take form 1, except those ending in
        // 12 to 14. All others take form 2, so 21 gives 0, 111 gives 2 and 0 gives 2.
        int[][] cases = {{1, 0}, {21, 0}, {101, 0}, {2, 1}, {4, 1}, {22, 1}, {24, 1},
                {0, 2}, {5, 2}, {11, 2}, {12, 2}, {14, 2}, {20, 2}, {25, 2}, {30, 2}, {111, 2}, {114, 2}};
        for (int[] c : cases) {
            assertEquals(String.valueOf(c[0]), forms[c[1]], Lexical.declOfNum(c[0], forms));
        }
    }

    @Test
    public void daysCompareByCalendarDayAndDurationsFormat() {
        // GregorianCalendar months start at zero, so 11 is December. These two dates are two
        // minutes apart but fall on different calendar days.
        Date lateEvening = new GregorianCalendar(2026, 11, 16, 23, 59).getTime();
        Date earlyMorning = new GregorianCalendar(2026, 11, 17, 0, 1).getTime();
        Date noon = new GregorianCalendar(2026, 11, 17, 12, 0).getTime();
        assertTrue(DateUtils.isBeforeDay(lateEvening, earlyMorning));
        assertFalse(DateUtils.isBeforeDay(earlyMorning, noon));
        // isBeforeDay ignores the time of day, so neither noon nor early morning of the 17th comes
        // before the other.
        assertFalse(DateUtils.isBeforeDay(noon, earlyMorning));
        assertTrue(DateUtils.isSameDay(earlyMorning, noon));
        assertFalse(DateUtils.isSameDay(lateEvening, earlyMorning));
        // clearTime keeps the date and sets the time to midnight in the default time zone.
        assertEquals(new GregorianCalendar(2026, 11, 17).getTime(), DateUtils.clearTime(noon));

        // 3723000 ms is one hour, two minutes and three seconds. Below one second, 999 ms prints
        // as zero. 90000000 ms is 25 hours, and the hours go past 24 without wrapping.
        assertEquals("01:02:03", DateUtils.toHHMMSS(3723000L));
        assertEquals("00:00:00", DateUtils.toHHMMSS(999L));
        assertEquals("25:00:00", DateUtils.toHHMMSS(90000000L));
    }

    private static Record record() {
        Record record = new Record();
        record.setName("Утро");
        record.setStartDate(new Date());
        // Records start marked as updated, so the test can see which later changes clear the flag.
        record.setUpdated(true);
        record.create();
        return record;
    }

    @Test
    public void settingStartOrFinishTimeMarksTheRecordForUpdate() throws Exception {
        Record started = record();
        Record finished = record();
        Record untouched = record();
        started.setStartTime(1000);
        started.update();
        finished.setFinishTime(2000);
        finished.update();
        untouched.update();

        // is_updated false marks the records still to be sent. Setting a start or finish time
        // clears it, but a plain update does not, so two of the three records are pending.
        List<Record> pending = ZaldaNiaDAO.getHelper().getRecordDao().queryForEq("is_updated", false);
        assertEquals(2, pending.size());
        assertFalse(pending.contains(untouched));
    }

    @Test
    public void recordsExercisesComeInTheirOrder() throws Exception {
        Exercise exercise = new Exercise();
        // The entries need an existing exercise to point at, and one with id 1 is enough.
        exercise.setId(1);
        exercise.create();
        Record record = record();
        for (double order : new double[]{3, 1, 2.5}) {
            ExerciseAtRecord entry = new ExerciseAtRecord();
            entry.setExercise(exercise);
            entry.setRecord(record);
            entry.setOrder(order);
            entry.create();
        }
        // Refresh reloads the entries from the database. They come back ordered by their order
        // field (1, 2.5, 3) and not in the order they were made (3, 1, 2.5).
        record.refresh();
        List<Double> orders = new ArrayList<Double>();
        for (ExerciseAtRecord entry : record.getExercisesAtTrain()) {
            orders.add(entry.getOrder());
        }
        assertEquals(List.of(1.0, 2.5, 3.0), orders);
    }
}
