package ru.zaldania;

import static org.junit.Assert.assertEquals;

import com.j256.ormlite.dao.BaseDaoImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Approach;
import ru.zaldania.dataset.entities.Exercise;
import ru.zaldania.dataset.entities.ExerciseAtRecord;
import ru.zaldania.dataset.entities.ExerciseAtTrain;
import ru.zaldania.dataset.entities.Record;

public class SyncTest extends Harness {

    /** A record made on the device from train 201 ("Грудь и ноги"), posted by syncData. */
    private Record postedRecord() throws Exception {
        signUp("anna");
        Record record = addRecord(recordsOf(new Date()), 201);
        waitForPosted();
        record.refresh();
        return record;
    }

    /** Waits until the server has accepted every local edit: the device marks each one sent. */
    private static void waitForUpdated() throws Exception {
        // Each query is for rows still flagged unsent, so an empty table counts as done.
        waitFor(() -> ZaldaNiaDAO.getHelper().getRecordDao().queryForEq("is_updated", false).isEmpty()
                && ZaldaNiaDAO.getHelper().getExerciseAtRecordDao().queryForEq("is_updated", false).isEmpty()
                && ZaldaNiaDAO.getHelper().getApproachDao().queryForEq("is_updated", false).isEmpty());
    }

    @Test
    public void deviceRecordIsPostedAndComesBackOnAFreshSync() throws Exception {
        Record record = postedRecord();
        JSONObject row = server.row("trains", record.getId());
        assertEquals("Грудь и ноги", row.getString("name"));
        // The server stores is_record as 1 when the posted train's is_record is true, and 0
        // otherwise.
        assertEquals(1, row.getInt("is_record"));
        List<ExerciseAtRecord> entries = new ArrayList<ExerciseAtRecord>(record.getExercisesAtTrain());
        assertEquals(2, entries.size());
        for (ExerciseAtRecord entry : entries) {
            // Each entry's server row must point at the record's id, and each approach at its
            // entry's id, so the ids the server gave are the ones kept on the device.
            assertEquals((int) record.getId(), server.row("exerciseattrain", entry.getId()).getInt("train"));
            for (Approach approach : entry.getApproaches()) {
                JSONObject posted = server.row("approaches", approach.getId());
                assertEquals((int) entry.getId(), posted.getInt("exercise"));
                assertEquals(approach.getParam(), posted.getDouble("param"), 0.001);
            }
        }

        // An app update empties the records and syncs everything again from the server.
        prefs().edit().putInt("last_version", 0).commit();
        setStatic(ZaldaNiaDAO.class, "currentUser", null);
        ZaldaNiaDAO.getCurrentUser();
        assertEquals(0, ZaldaNiaDAO.getHelper().getRecordDao().countOf());
        fetchMeta();

        // The record comes back under the same id it was posted with.
        Record back = ZaldaNiaDAO.getHelper().getRecordDao().queryForEq("id", record.getId()).get(0);
        assertEquals("Грудь и ноги", back.getName());
        assertEquals(2, back.getExercisesAtTrain().size());
        // The approaches are stored some time after the records, so their count is awaited.
        waitFor(() -> ZaldaNiaDAO.getHelper().getApproachDao().countOf() == 3);
        Approach approach = ZaldaNiaDAO.getHelper().getApproachDao().queryForAll().get(0);
        // The server's approach rows carry only id, number, param and param2, so the rest time
        // checked here is filled in on the device.
        assertEquals(90000L, (long) approach.getRestTime());
    }

    @Test
    public void secondSyncTakesOnlyWhatChanged() throws Exception {
        signUp("anna");
        // The first sync filled the empty database; the inactive muscle value is not kept.
        assertEquals(6, ZaldaNiaDAO.getHelper().getDictionaryDao().countOf());
        assertEquals(15, ZaldaNiaDAO.getHelper().getDictValueDao().countOf());
        assertEquals(4, ZaldaNiaDAO.getHelper().getExerciseDao().countOf());
        assertEquals(13, ZaldaNiaDAO.getHelper().getPropertyDao().countOf());
        assertEquals(2, ZaldaNiaDAO.getHelper().getTrainDao().countOf());
        assertEquals(4, ZaldaNiaDAO.getHelper().getApproachAtTrainDao().countOf());
        Exercise bench = ZaldaNiaDAO.getHelper().getExerciseDao().queryForId(101);
        // This local edit must survive the fetch. The server does not change the exercise's update
        // time, so a fetch since the last sync does not return it.
        bench.setName("edited on the device");
        bench.update();
        // On the site the template's squats move before the bench press.
        server.edit("exerciseattrain", 302, "order", 0.5);

        // The server's edit touched link 302 and its train, so both are newer than the last sync
        // and come back.
        fetchMeta();

        assertEquals("edited on the device", ZaldaNiaDAO.getHelper().getExerciseDao().queryForId(101).getName());
        ExerciseAtTrain squats = ZaldaNiaDAO.getHelper().getExerciseAtTrainDao().queryForId(302);
        assertEquals(0.5, squats.getOrder(), 0);
        // The count stays at 3, which shows that the changed link replaced its row and did not add
        // a copy.
        assertEquals(3, ZaldaNiaDAO.getHelper().getExerciseAtTrainDao().countOf());
    }

    @Test
    public void updateDataPushesTimesCommentsApproachesAndOrderAfterARestart() throws Exception {
        Record record = postedRecord();
        record.setStartTime(1700000000000L);
        record.update();
        ExerciseAtRecord entry = record.getExercisesAtTrain().iterator().next();
        entry.setComment("тяжело");
        entry.update();
        Approach approach = entry.getApproaches().iterator().next();
        approach.setNumber(15);
        approach.update();

        ZaldaNiaDAO.updateData();
        waitFor(() -> server.row("trains", record.getId()).getLong("start_time") == 1700000000L);
        waitFor(() -> "тяжело".equals(server.row("exerciseattrain", entry.getId()).optString("comment")));
        waitFor(() -> server.row("approaches", approach.getId()).getInt("number") == 15);
        // The pushes are only complete once the device has cleared every unsent flag.
        waitForUpdated();

        entry.setOrder(7.0);
        entry.update();
        // A restart: a new process has no objects cached.
        BaseDaoImpl.clearAllInternalObjectCaches();
        ZaldaNiaDAO.init(context());
        ZaldaNiaDAO.updateData();
        waitFor(() -> server.row("exerciseattrain", entry.getId()).getDouble("order") == 7.0);
        waitForUpdated();
    }

    @Test
    public void trashedEntityIsDeletedOnTheServer() throws Exception {
        Record record = postedRecord();
        Approach approach = record.getExercisesAtTrain().iterator().next().getApproaches().iterator().next();
        // The server marks the row deleted = 1 rather than removing it, and the local trash table
        // empties once that DELETE is accepted.
        ZaldaNiaDAO.trashEntity("approaches", approach.getId());
        waitFor(() -> server.row("approaches", approach.getId()).getInt("deleted") == 1);
        waitFor(() -> ZaldaNiaDAO.getHelper().getTrash().countOf() == 0);
    }
}
