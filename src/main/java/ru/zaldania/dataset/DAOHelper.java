/*
 * Opens the app's SQLite database through ORMLite, hands out one lazily created Dao per entity,
 * and builds or migrates the schema. Each getter creates its Dao on the first call with the object
 * cache on and keeps it in a field, so later calls return the same Dao. onCreate builds every
 * table for a new install at the current version, while onUpgrade patches older files with ALTER
 * statements; clearTables empties only the three recorded-workout tables.
 */
package ru.zaldania.dataset;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.zaldania.dataset.entities.Approach;
import ru.zaldania.dataset.entities.ApproachAtTrain;
import ru.zaldania.dataset.entities.Complex;
import ru.zaldania.dataset.entities.DictValue;
import ru.zaldania.dataset.entities.Dictionary;
import ru.zaldania.dataset.entities.Exercise;
import ru.zaldania.dataset.entities.ExerciseAtRecord;
import ru.zaldania.dataset.entities.ExerciseAtTrain;
import ru.zaldania.dataset.entities.Profile;
import ru.zaldania.dataset.entities.Property;
import ru.zaldania.dataset.entities.Record;
import ru.zaldania.dataset.entities.Train;
import ru.zaldania.dataset.entities.TrashItem;
import ru.zaldania.dataset.entities.User;

public class DAOHelper extends OrmLiteSqliteOpenHelper {
	private static final String TAG = "DAOHelper";
	private static final String DATABASE_NAME = "zaldania";
	/**
	 * Raising this number makes Android call onUpgrade with the old and new values on the next
	 * open; onUpgrade handles targets only up to 4, so a new version needs a matching case there.
	 */
	private static final int DATABASE_VERSION = 4;

	/**
	 * Each Dao field stays null until its getter runs, and it is then built from the inherited
	 * connectionSource.
	 */
	private Dao<User, Integer> _userDao = null;
	private Dao<Profile, Integer> _profileDao = null;
	private Dao<Train, Integer> _trainDao = null;
	private Dao<Exercise, Integer> _exerciseDao = null;
	private Dao<ExerciseAtTrain, Integer> _exerciseAtTrainDao = null;
	private Dao<ExerciseAtRecord, Integer> _exerciseAtRecordDao = null;
	private Dao<Complex, Integer> _complexDao = null;
	private Dao<Approach, Integer> _approachDao = null;
	private Dao<Dictionary, Integer> _dictionaryDao = null;
	private Dao<DictValue, Integer> _dictValueDao = null;
	private Dao<Property, Integer> _propertyDao = null;
	private Dao<Record, Integer> _recordDao = null;
	private Dao<TrashItem, Integer> _trashDao = null;
	private Dao<ApproachAtTrain, Integer> _approachAtTrainDao = null;

	public DAOHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Pattern shared by every getter below: create the Dao once, turn on ORMLite's object cache so
	 * rows read by id through this Dao come back as the same Java instance while cached, and keep
	 * it. If createDao throws, the stack trace is printed, null is returned and the field stays
	 * null, so the next call tries again.
	 */
	public Dao<ApproachAtTrain, Integer> getApproachAtTrainDao() {
		if (_approachAtTrainDao == null) {
			try {
				_approachAtTrainDao = DaoManager.createDao(connectionSource,
						ApproachAtTrain.class);
				_approachAtTrainDao.setObjectCache(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return _approachAtTrainDao;
	}

	public Dao<User, Integer> getUserDao() {
		if (_userDao == null) {
			try {
				_userDao = DaoManager.createDao(connectionSource, User.class);
				_userDao.setObjectCache(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return _userDao;
	}

	/**
	 * Same lazy pattern as the other getters, for TrashItem rows.
	 */
	public Dao<TrashItem, Integer> getTrash() {
		if (_trashDao == null) {
			try {
				_trashDao = DaoManager.createDao(connectionSource,
						TrashItem.class);
				_trashDao.setObjectCache(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return _trashDao;
	}

	public Dao<Profile, Integer> getProfileDao() {
		if (_profileDao == null) {
			try {
				_profileDao = DaoManager.createDao(connectionSource,
						Profile.class);
				_profileDao.setObjectCache(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return _profileDao;
	}

	public Dao<Train, Integer> getTrainDao() {
		if (_trainDao == null) {
			try {
				_trainDao = DaoManager.createDao(connectionSource, Train.class);
				_trainDao.setObjectCache(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return _trainDao;
	}

	public Dao<Exercise, Integer> getExerciseDao() {
		if (_exerciseDao == null) {
			try {
				_exerciseDao = DaoManager.createDao(connectionSource,
						Exercise.class);
				_exerciseDao.setObjectCache(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return _exerciseDao;
	}

	public Dao<ExerciseAtTrain, Integer> getExerciseAtTrainDao() {
		if (_exerciseAtTrainDao == null) {
			try {
				_exerciseAtTrainDao = DaoManager.createDao(connectionSource,
						ExerciseAtTrain.class);
				_exerciseAtTrainDao.setObjectCache(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return _exerciseAtTrainDao;
	}

	public Dao<Complex, Integer> getComplexDao() {
		if (_complexDao == null) {
			try {
				_complexDao = DaoManager
						.createDao(connectionSource, Complex.class);
				_complexDao.setObjectCache(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return _complexDao;
	}

	public Dao<Approach, Integer> getApproachDao() {
		if (_approachDao == null) {
			try {
				_approachDao = DaoManager.createDao(connectionSource,
						Approach.class);
				_approachDao.setObjectCache(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return _approachDao;
	}

	public Dao<Dictionary, Integer> getDictionaryDao() {
		if (_dictionaryDao == null) {
			try {
				_dictionaryDao = DaoManager.createDao(connectionSource,
						Dictionary.class);
				_dictionaryDao.setObjectCache(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return _dictionaryDao;
	}

	public Dao<DictValue, Integer> getDictValueDao() {
		if (_dictValueDao == null) {
			try {
				_dictValueDao = DaoManager.createDao(connectionSource,
						DictValue.class);
				_dictValueDao.setObjectCache(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return _dictValueDao;
	}

	public Dao<Property, Integer> getPropertyDao() {
		if (_propertyDao == null) {
			try {
				_propertyDao = DaoManager.createDao(connectionSource,
						Property.class);
				_propertyDao.setObjectCache(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return _propertyDao;
	}

	public Dao<Record, Integer> getRecordDao() {
		if (_recordDao == null) {
			try {
				_recordDao = DaoManager.createDao(connectionSource,
						Record.class);
				_recordDao.setObjectCache(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return _recordDao;
	}


    public Dao<ExerciseAtRecord, Integer> getExerciseAtRecordDao() {
        if (_exerciseAtRecordDao == null) {
            try {
                _exerciseAtRecordDao = DaoManager.createDao(connectionSource, ExerciseAtRecord.class);
                _exerciseAtRecordDao.setObjectCache(true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return _exerciseAtRecordDao;
    }

	/**
	 * Android runs this only when the database file does not exist yet. Tables are built from the
	 * entity classes as they are now, so the `order` and `is_updated` columns that onUpgrade adds
	 * already exist here. Any exception stops the sequence: tables listed before the failing one
	 * remain, later ones are not created, and the error is only printed.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, User.class);
			TableUtils.createTable(connectionSource, Profile.class);
			TableUtils.createTable(connectionSource, Dictionary.class);
			TableUtils.createTable(connectionSource, DictValue.class);
			TableUtils.createTable(connectionSource, Property.class);
            TableUtils.createTable(connectionSource, Exercise.class);
			TableUtils.createTable(connectionSource, Complex.class);
			TableUtils.createTable(connectionSource, Record.class);
			TableUtils.createTable(connectionSource, TrashItem.class);
			TableUtils.createTable(connectionSource, Train.class);
			TableUtils.createTable(connectionSource, ExerciseAtTrain.class);
			TableUtils.createTable(connectionSource, ApproachAtTrain.class);
			TableUtils.createTable(connectionSource, ExerciseAtRecord.class);
			TableUtils.createTable(connectionSource, Approach.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes every row of Record, ExerciseAtRecord and Approach but keeps the tables; users,
	 * profiles, dictionaries, exercises and trainings are untouched. A failure on one table skips
	 * the tables after it.
	 */
	public void clearTables(){
		Log.i(TAG, "[CLEAR TABLE]");
		ConnectionSource connectionSource = getConnectionSource();
		try {
			TableUtils.clearTable(connectionSource, Record.class);
			TableUtils.clearTable(connectionSource, ExerciseAtRecord.class);
			TableUtils.clearTable(connectionSource, Approach.class);
		}catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int OLD, int NEW) {
		Log.i(TAG, "[UPGRADE DATABASE FROM 1 TO 2]");
		// Traced paths: 1->4 adds `order` to both link tables in the inner switch, leaves by break
		// and adds `is_updated` below; 1->2 and 1->3 add only `order`; 3->4 adds only `is_updated`
		// and returns; 2->4 runs nothing in its case and adds only `is_updated` below; 2->3 and
		// any upgrade from 4 run no statement.
		switch(OLD){
			case 1:
				switch(NEW){
					case 2:
						// SQLite's ALTER TABLE ADD leaves the new `order` column NULL in existing
						// rows; the table names are ORMLite's defaults, the lowercased entity
						// class names.
						db.execSQL("ALTER TABLE  `exerciseatrecord`  ADD `order` DOUBLE PRECISION;");
						db.execSQL("ALTER TABLE  `exerciseattrain`  ADD `order` DOUBLE PRECISION;");
						break;
					case 3:
						db.execSQL("ALTER TABLE  `exerciseatrecord`  ADD `order` DOUBLE PRECISION;");
						db.execSQL("ALTER TABLE  `exerciseattrain`  ADD `order` DOUBLE PRECISION;");
						break;
					case 4:
						// `is_updated` is added below for every upgrade to version 4
						db.execSQL("ALTER TABLE  `exerciseatrecord`  ADD `order` DOUBLE PRECISION;");
						db.execSQL("ALTER TABLE  `exerciseattrain`  ADD `order` DOUBLE PRECISION;");
						break;
				}
				break;
			case 2:
				break;
			case 3:
				switch(NEW){
					case 4:
						// The column default of 1 fills every existing row, so older rows count as
						// updated, matching the entity's defaultValue.
						db.execSQL("ALTER TABLE  `exerciseatrecord`  ADD `is_updated` INTEGER default 1;");
						break;
				}
				// return rather than break, so the shared `is_updated` step below is skipped and
				// the column is not added a second time.
				return;
			case 4:
				return;
			default:
				return;
		}
		// reached only when upgrading from version 1 or 2
		switch(NEW){
			case 4:
				db.execSQL("ALTER TABLE  `exerciseatrecord`  ADD `is_updated` INTEGER default 1;");
				break;
		}
	}
}
