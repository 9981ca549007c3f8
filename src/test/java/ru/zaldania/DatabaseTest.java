/*
 * Tests of the ORMLite database helper check three behaviours. A fresh install has a table for
 * every DAO the helper hands out. Databases at schema versions 1 to 3 are upgraded to version 4
 * and keep their rows. When the stored app version in preferences is older, the next user load
 * clears records and resyncs.
 */
package ru.zaldania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;

import java.util.Date;

import org.junit.Test;

import ru.zaldania.dataset.DAOHelper;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Record;

public class DatabaseTest extends Harness {

    @Test
    public void newInstallCreatesEveryTable() throws Exception {
        DAOHelper helper = ZaldaNiaDAO.getHelper();
        for (Dao<?, ?> dao : new Dao<?, ?>[]{helper.getUserDao(), helper.getProfileDao(), helper.getDictionaryDao(),
                helper.getDictValueDao(), helper.getPropertyDao(), helper.getExerciseDao(), helper.getComplexDao(),
                helper.getRecordDao(), helper.getTrash(), helper.getTrainDao(), helper.getExerciseAtTrainDao(),
                helper.getApproachAtTrainDao(), helper.getExerciseAtRecordDao(), helper.getApproachDao()}) {
            // The assertion message is the entity class name, so a failure names the missing
            // table.
            assertTrue(dao.getDataClass().getSimpleName(), dao.isTableExists());
        }
    }

    /** Versions 1, 2 and 3 lack the columns onUpgrade adds; their rows survive the upgrade to 4. */
    @Test
    public void oldSchemasUpgradeAndKeepTheirRows() throws Exception {
        // Each pass modifies the database file left by the previous pass, which is already at
        // version 4.
        String path = context().getDatabasePath("zaldania").getPath();
        for (int version = 1; version <= 3; version++) {
            // The helper is closed so the file can be opened directly and its columns and version
            // changed.
            ZaldaNiaDAO.getHelper().close();
            SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            // The table is emptied first so that afterwards it holds only the hand-made row with
            // id 7.
            db.execSQL("DELETE FROM exerciseatrecord");
            // is_updated is dropped for every version, and the `order` columns only when imitating
            // version 1.
            db.execSQL("ALTER TABLE exerciseatrecord DROP COLUMN is_updated");
            if (version == 1) {
                db.execSQL("ALTER TABLE exerciseatrecord DROP COLUMN `order`");
                db.execSQL("ALTER TABLE exerciseattrain DROP COLUMN `order`");
            }
            db.execSQL("INSERT INTO exerciseatrecord (id, comment, record_id, exercise_id) VALUES (7, 'old', 1, 2)");
            // Lowering the stored version makes the next open through the helper upgrade from that
            // version.
            db.setVersion(version);
            db.close();

            ZaldaNiaDAO.init(context());
            Cursor row = ZaldaNiaDAO.getHelper().getReadableDatabase()
                    .rawQuery("SELECT comment, `order`, is_updated FROM exerciseatrecord WHERE id = 7", null);
            assertTrue(row.moveToFirst());
            assertEquals("old", row.getString(0));
            // The old row reads 1 in is_updated after the upgrade. Its `order` is selected only to
            // prove the column exists again.
            assertEquals(1, row.getInt(2));
            row.close();
            assertEquals(4, ZaldaNiaDAO.getHelper().getReadableDatabase().getVersion());
            // rawQuery throws if `order` is missing from exerciseattrain, so getting a cursor back
            // is the check.
            ZaldaNiaDAO.getHelper().getReadableDatabase().rawQuery("SELECT `order` FROM exerciseattrain", null).close();
        }
    }

    @Test
    public void appUpdateClearsRecordsAndResyncsFromScratch() throws Exception {
        signUp("anna");
        Record record = new Record();
        record.setName("Утро");
        record.setStartDate(new Date());
        record.setUser(ZaldaNiaDAO.getCurrentUser());
        record.create();
        // Saving a record moves the user's last update time above 0.
        assertTrue(ZaldaNiaDAO.getCurrentUser().getLastUpdate().getTime() > 0);

        // Writing 0 as last_version in preferences, and clearing the cached current user, make the
        // next getCurrentUser call load the user again.
        prefs().edit().putInt("last_version", 0).commit();
        setStatic(ZaldaNiaDAO.class, "currentUser", null);
        ZaldaNiaDAO.getCurrentUser();

        // After that load, the records are gone, the last update is back to 0, last_version is 1,
        // and two trains are present again.
        assertEquals(0, ZaldaNiaDAO.getHelper().getRecordDao().countOf());
        assertEquals(0, ZaldaNiaDAO.getCurrentUser().getLastUpdate().getTime());
        assertEquals(1, prefs().getInt("last_version", 0));
        assertEquals(2, ZaldaNiaDAO.getHelper().getTrainDao().countOf());
    }
}
