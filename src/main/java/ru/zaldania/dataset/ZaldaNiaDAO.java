/*
 * Keeps a local ORMLite database for one user in step with a remote REST API, through static
 * methods that share a DAOHelper, the current User and two SparseArray caches of dict values and
 * exercises keyed by server id. init must run first: it stores the Context, opens the helper,
 * fills the dict-value cache and restores the saved user, whose lastUpdate time is sent as
 * lastupdate, in whole seconds, on every pull. Pushing goes out in three chains: clearTrash sends
 * queued deletions, syncData posts rows that have no server id yet, and updateData puts rows whose
 * is_updated flag is false. Pulling runs fetchDictionaries, fetchExercises, fetchRecords and
 * fetchTrains, each of which sorts the server's rows into deletes, updates of stored rows and
 * inserts, and links new rows to dict values and exercises only through the caches. fetchMeta
 * chains all of these in that order, and each step does its database work in an AsyncTask and
 * reports back through OperationListener.
 */
package ru.zaldania.dataset;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import com.j256.ormlite.stmt.PreparedDelete;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.testflightapp.lib.TestFlight;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zaldania.dataset.entities.Approach;
import ru.zaldania.dataset.entities.ApproachAtTrain;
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
import ru.zaldania.network.ZaldaNiaAPIClient;

/**
 * Holds only static members, so there is one shared state per process. init must have run before
 * any other method, since context and helper are null until then and getHelper would hand back
 * null.
 */
public class ZaldaNiaDAO {    
    private static final String TAG = "ZaldaNiaDAO";

    /**
     * Opened by init. Every query in this class reaches the database through getHelper, which
     * returns this field as it is.
     */
    private static DAOHelper helper;
    /**
     * Null until setCurrentUser runs, either directly or from getCurrentUser with a saved user_id.
     * The fetch methods read its lastUpdate without a null check, so a user must be set before any
     * of them is called. fetchMeta writes a new lastUpdate to it after a full run.
     */
    private static User currentUser;
    /**
     * Dict values by server id, rebuilt from the table by makeDictCache after init and after every
     * fetchDictionaries run. fetchExercises, fetchRecords and fetchTrains resolve target,
     * complexcity, gender and property value ids only here. An id missing from it is logged, and
     * the link is left unset.
     */
    private static SparseArray<DictValue> dictValues = new SparseArray<DictValue>();
    /**
     * Exercises by server id. Within this class only makeExercisesCache fills it, and only
     * fetchExercises calls that. Exercise entries that fetchRecords and fetchTrains create are
     * linked to whatever this cache holds for the given id, or to null when the id is absent.
     */
    private static SparseArray<Exercise> exe = new SparseArray<Exercise>();
    /**
     * Set by init. It is used to open the private "zaldania" preferences and to read this
     * package's versionCode.
     */
    private static Context context;

    /**
     * Callbacks for the chained steps. In the AsyncTask-based steps, onFinish comes from
     * onPostExecute once the background work is done. Every onProgress call made in this class
     * passes 0 as the percent, together with a status text. onFailure carries the error of a
     * failed fetch request.
     */
    public interface OperationListener {
        void onFinish();
        void onProgress(int percent, String status);
        void onFailure(Throwable e);
    }

    // Initialize
    public static void init(Context _context) {
        // Order matters here. context is needed by getCurrentUser, and helper must exist before
        // makeDictCache and getCurrentUser query through getHelper. The exercise cache is not
        // filled here.
        context = _context;
        helper = new DAOHelper(_context);
        makeDictCache();
        getCurrentUser();
    }

    /**
     * Rebuilds exe from every row of the exercise table, keyed by row id.
     */
    private static void makeExercisesCache() {
        try {
            // The cache is cleared before the query, so a query that throws leaves it empty rather
            // than holding the old rows.
            exe.clear();
            List<Exercise> list = ZaldaNiaDAO.getHelper().getExerciseDao().queryForAll();
            for (Exercise exercise: list) {
                // append accepts keys in any order. It is only faster when the ids come in
                // ascending order.
                exe.append(exercise.getId(), exercise);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds dictValues from every row of the dict value table, the same way as the exercise
     * cache: it is cleared first, so a failing query leaves it empty. It is called from init and
     * at the end of the background work in fetchDictionaries.
     */
    private static void makeDictCache() {
        try {
            dictValues.clear();
            List<DictValue> list = ZaldaNiaDAO.getHelper().getDictValueDao().queryForAll();
            for (DictValue dictValue: list) {
                dictValues.append(dictValue.getId(), dictValue);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes id the current user: its row is created if absent and reloaded if present. _profile,
     * when given, must hold first_name, last_name and exercise_history (1 for on). A missing key
     * throws JSONException and the whole profile is skipped, preference included. currentUser is
     * replaced even if the database calls fail. A given profile replaces the user's stored one.
     */
    public static User setCurrentUser(Integer id, JSONObject _profile) {
        // A fresh User object is made on each call. When the row already exists, refresh below
        // fills it from the database.
        User user = new User();
        // The entity's own create, refresh and update calls below all go through this DAO.
        user.setDao(ZaldaNiaDAO.getHelper().getUserDao());
        user.setId(id);
        if ( _profile != null ) {
            try {
                Profile profile = new Profile();
                profile.setFirstName(_profile.getString("first_name"));
                profile.setLastName(_profile.getString("last_name"));
                // Any value other than 1 counts as off. For example, 0 and 2 both give false.
                profile.setExerciseHistory(_profile.getInt("exercise_history")==1);
                // exercise_history is mirrored in the "zaldania" preferences, the same file that
                // holds user_id and last_version. commit writes synchronously.
                SharedPreferences settings = context.getSharedPreferences("zaldania", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("exercise_history", _profile.getInt("exercise_history")==1);
                editor.commit();
                // The preference has already been committed at this point. If this insert throws,
                // the preference stays written while the user gets no profile link.
                profile.create();
                user.setProfile(profile);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
        try {
            // idExists decides between reloading an existing row and inserting a new one under
            // this id.
            if ( ZaldaNiaDAO.getHelper().getUserDao().idExists(id) ) {
                // refresh reloads the stored profile link; a profile given here replaces it.
                Profile profile = user.getProfile();
                // Replaces every field of this object with the stored row, lastUpdate included.
                // That is why the given profile was held aside just before.
                user.refresh();
                if ( profile != null ) {
                    user.setProfile(profile);
                    user.update();
                }
            } else {
                // A new row is inserted with whatever fields the object has. A SQLException here
                // is only logged.
                user.create();
            }
        } catch (SQLException e) {
            Log.e(TAG,e.getLocalizedMessage());
        }
        currentUser = user;

        // Checking the first entry
        if ( currentUser.getLastUpdate() == null) {
            // Date(0) is the epoch. The next pulls therefore send lastupdate=0, the earliest
            // possible time.
            currentUser.setLastUpdate(new Date(0));
            try {
                // Written back at once so the epoch value survives a restart.
                currentUser.update();
            } catch (SQLException e) {
                Log.e(TAG,e.getLocalizedMessage());
            }
        }
        try {
            if ( currentUser.getProfile() != null) {
                // Reloads the profile row so its fields are filled on the returned user, including
                // a profile that was just linked above.
                currentUser.getProfile().refresh();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return currentUser;
    }

    /**
     * No profile is given: an existing user is only reloaded, and a missing one is created bare.
     */
    public static User setCurrentUser(Integer id) {
        return setCurrentUser(id, null);
    }

    public static User getCurrentUser() {
        SharedPreferences settings = context.getSharedPreferences("zaldania", Context.MODE_PRIVATE);
        // All the work here, the version check included, happens only while no user is in memory.
        // Once a user is set, this method just returns it.
        if ( currentUser == null ) {
            // 0 is both the default for a missing key and the value read as "no saved user". In
            // that case currentUser stays null, and this whole block runs again on the next call.
            if ( settings.getInt("user_id", 0) != 0 ) {
                setCurrentUser(settings.getInt("user_id", 0));
            }
            int version = 0;
            int lastVersion = settings.getInt("last_version", 0);

            PackageManager pm = context.getPackageManager();
            PackageInfo pi = null;
            try {
                // If the package info cannot be read, version stays 0. Then lastVersion < version
                // is false and no clearing happens.
                if (pm != null) pi = pm.getPackageInfo(context.getPackageName(), 0);
                if (pi != null) version = pi.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Script for update application
            if (lastVersion < version){
                // Empties the tables through DAOHelper.clearTables. Example: a stored last_version
                // of 0 on a first start with versionCode 5 clears the tables and stores 5; no
                // further clear happens until versionCode rises again.
                ZaldaNiaDAO.getHelper().clearTables();
                // Stored right after the clear and before the user update, so a failing update
                // below does not make the clear run a second time.
                settings.edit().putInt("last_version",version).commit();
                // With no saved user there is no timestamp to reset. Otherwise lastUpdate goes
                // back to the epoch so the next pulls send lastupdate=0.
                if ( currentUser != null ) {
                    currentUser.setLastUpdate(new Date(0));
                    try {
                        currentUser.update();
                    } catch (SQLException e) {
                        Log.e(TAG,e.getLocalizedMessage());
                    }
                }
            }
        }
        // Null when no user_id is saved and none has been set.
        return currentUser;
    }

    /**
     * Returns null until init has run.
     */
    public static DAOHelper getHelper() {
        return helper;
    }

    /**
     * Pulls dictionaries and their values changed since lastUpdate, then deletes, updates and
     * inserts them locally and rebuilds dictValues. The time is sent in whole seconds: a
     * lastUpdate of 12,345,678 ms gives dictionaries?lastupdate=12345. On a failed request nothing
     * local changes, and the listener's onFailure gets the error.
     */
    public static void fetchDictionaries(final OperationListener listener) {
        ZaldaNiaAPIClient.getEntity("dictionaries?lastupdate=" + String.valueOf(currentUser.getLastUpdate().getTime() / 1000), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(final JSONArray result) {
                try {
                    Log.i(TAG,String.valueOf(currentUser.getLastUpdate().getTime() / 1000));
                    Log.i(TAG,result.toString(3));
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // doInBackground does all the database writes and the cache rebuild. onPostExecute
                // then reports onFinish.
                AsyncTask<Object,Object,Object> task = new AsyncTask<Object, Object, Object>() {

                    @Override
                    protected Object doInBackground(Object... objects) {
                        // delete and update hold server ids. dictsMap keeps the JSON of each kept
                        // dictionary and loses every entry that matches a stored row, so what
                        // remains after the update pass is exactly the set to insert.
                        ArrayList<Integer> delete = new ArrayList<Integer>();
                        ArrayList<Integer> update = new ArrayList<Integer>();
                        final SparseArray<JSONObject> dictsMap = new SparseArray<JSONObject>();

                        for (int i = 0; i < result.length(); i++) {
                            try {
                                JSONObject _dict = (JSONObject) result.get(i);
                                Integer id = _dict.getInt("id");

                                // deleted is optional here, and a missing key keeps the
                                // dictionary. An entry without an id throws JSONException, which
                                // is logged, and only that entry is skipped.
                                if (_dict.has("deleted") && _dict.getInt("deleted")==1) {
                                    delete.add(id);
                                } else {
                                    update.add(id);
                                    dictsMap.append(id, _dict);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG,e.getLocalizedMessage());
                            }
                        }
                        Log.i(TAG,update.toString());
                        try {
                            // One delete with an id IN list removes all dictionaries marked
                            // deleted. A SQLException is logged, and the update pass still runs.
                            final PreparedDelete<Dictionary> del = (PreparedDelete<Dictionary>) getHelper().getDictionaryDao().deleteBuilder().where().in("id", delete).prepare();
                            getHelper().getDictionaryDao().delete(del);
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        try {
                            // Only dictionaries already stored come back from this query. They are
                            // updated in place; the others are inserted later.
                            final List<Dictionary> dictionaries = getHelper().getDictionaryDao().queryBuilder().
                                    where().in("id", update).query();
                            // The updates run as one ORMLite batch task. An exception thrown
                            // inside ends the loop for the remaining dictionaries and is logged by
                            // the catch around it.
                            getHelper().getRecordDao().callBatchTasks(new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {
                                    for (Dictionary dictionary : dictionaries) {
                                        // Never null: the query only returned ids taken from
                                        // update, and each of those ids was put in dictsMap.
                                        JSONObject _dict = dictsMap.get(dictionary.getId());
                                        dictionary.setName(_dict.getString("name"));
                                        dictionary.setCode(_dict.getString("code"));
                                        dictionary.update();
                                        // Removed right after the update, so the insert pass below
                                        // will not create this dictionary again.
                                        dictsMap.remove(dictionary.getId());

                                        // values is required. A missing array throws out of the
                                        // batch task and stops the remaining stored dictionaries.
                                        final JSONArray _values = _dict.getJSONArray("values");

                                        // Each stored dictionary's values are split the same way
                                        // as the dictionaries: deleted or inactive values are
                                        // removed, and the rest are updated or created.
                                        ArrayList<Integer> vUpdate = new ArrayList<Integer>();
                                        ArrayList<Integer> vDelete = new ArrayList<Integer>();

                                        final SparseArray<JSONObject> valMap = new SparseArray<JSONObject>();
                                        for (int j = 0; j < _values.length(); j++) {
                                            JSONObject _value = (JSONObject) _values.get(j);
                                            Integer id = _value.getInt("id");
                                            // A value is dropped when deleted is 1 or is_active is
                                            // 0, and either key may be absent. Example:
                                            // {"id":7,"is_active":0} puts 7 in vDelete, while
                                            // {"id":8} with neither key goes to vUpdate.
                                            if ((_value.has("deleted") && _value.getInt("deleted")==1) ||
                                                (_value.has("is_active") && _value.getInt("is_active")==0))
                                            {
                                                vDelete.add(id);
                                            } else {
                                                vUpdate.add(id);
                                                valMap.append(id, _value);
                                            }
                                        }

                                        // Delete values
                                        try {
                                            // Deletes by id only, not by dictionary, so an id
                                            // listed here is removed whichever dictionary it
                                            // belongs to.
                                            final PreparedDelete<DictValue> del = (PreparedDelete<DictValue>) getHelper().getDictValueDao().deleteBuilder().where().in("id", vDelete).prepare();
                                            getHelper().getDictValueDao().delete(del);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }

                                        // Updating existing values
                                        final List<DictValue> values = getHelper().getDictValueDao().queryBuilder().
                                                where().in("id", vUpdate).query();
                                        for (DictValue value : values) {
                                            JSONObject vSource = valMap.get(value.getId());
                                            value.setValue(vSource.getString("value"));
                                            value.setDictionary(dictionary);
                                            value.update();
                                            // Removed so the insert step below only sees values
                                            // with no stored row.
                                            valMap.remove(value.getId());
                                        }

                                        try {
                                            // The remaining values are inserted with their server
                                            // ids in their own nested batch task. An exception
                                            // there is logged, and the next dictionary still runs.
                                            getHelper().getDictionaryDao().callBatchTasks(new Callable<Object>() {
                                                @Override
                                                public Object call() throws Exception {
                                                    for (int i = 0; i < valMap.size(); i++) {
                                                        JSONObject source = valMap.valueAt(i);
                                                        if ((source.has("deleted") && source.getInt("deleted") == 1)
                                                        || (source.has("is_active") && source.getInt("is_active")==0))
                                                            continue;

                                                        // The server id becomes the value's id, so later
                                                        // dictValues lookups by the ids in server JSON find
                                                        // it.
                                                        DictValue value = new DictValue(source.getInt("id"), source.getString("value"));
                                                        value.setDictionary(dictionary);
                                                        value.create();
                                                    }
                                                    return null;
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            // Second pass: dictsMap now holds only dictionaries with no stored
                            // row. Each is inserted with its server id, followed by its active,
                            // non-deleted values.
                            getHelper().getDictionaryDao().callBatchTasks(new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {
                                    for (int i = 0; i < dictsMap.size(); i++) {
                                        JSONObject _dict = dictsMap.valueAt(i);
                                        Dictionary dictionary = new Dictionary();
                                        dictionary.setId(_dict.getInt("id"));
                                        dictionary.setName(_dict.getString("name"));
                                        dictionary.setCode(_dict.getString("code"));
                                        dictionary.create();

                                        JSONArray _values = _dict.getJSONArray("values");
                                        for (int j = 0; j < _values.length(); j++) {
                                            JSONObject _value = (JSONObject) _values.get(j);
                                            // The same drop rule applies here as for the values of
                                            // stored dictionaries.
                                            if ((_value.has("deleted")&&_value.getInt("deleted")==1)
                                            ||  (_value.has("is_active") && _value.getInt("is_active")==0))
                                                continue;

                                            DictValue value = new DictValue(_value.getInt("id"), _value.getString("value"));
                                            value.setDictionary(dictionary);
                                            value.create();
                                        }
                                    }
                                    return null;
                                }

                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Runs after all passes, even ones that failed, so dictValues matches the
                        // table before fetchExercises, fetchRecords and fetchTrains look ids up in
                        // it.
                        makeDictCache();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // onPostExecute runs on the main thread, after the cache rebuild.
                        if ( listener!=null )
                            listener.onFinish();
                    }
                };
                task.execute();
            }

            // Three overloads cover error bodies parsed as an object, an array or plain text. Each
            // logs the message when there is one and passes the error on. Nothing is written
            // locally.
            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                if ( e.getLocalizedMessage()!=null ) Log.e(TAG, e.getLocalizedMessage());
                listener.onFailure(e);
            }

            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                if ( e.getLocalizedMessage()!=null ) Log.e(TAG, e.getLocalizedMessage());
                listener.onFailure(e);
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                if ( e.getLocalizedMessage()!=null ) Log.e(TAG, e.getLocalizedMessage());
                listener.onFailure(e);
            }
        });
    }

    /**
     * Pulls calendar records changed since lastUpdate from trains/records/0. Deleted records are
     * removed, stored ones get new dates and times, and new ones are inserted with their
     * dict-value links, exercise entries and approaches. Each record written here is marked
     * updated, so updateRecords will not send it back.
     */
    public static void fetchRecords(final OperationListener listener) {
        String url = "trains/records/0?lastupdate=" + String.valueOf(currentUser.getLastUpdate().getTime() / 1000);
        ZaldaNiaAPIClient.getEntity(url, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(final JSONArray response) {
                AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... objects) {
                        ArrayList<Integer> delete = new ArrayList<Integer>();
                        ArrayList<Integer> createOrUpdate = new ArrayList<Integer>();

                        final SparseArray<JSONObject> recordsMap = new SparseArray<JSONObject>();

                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject _record = (JSONObject) response.get(i);
                                Integer id = _record.getInt("id");
                                // deleted is required here. An entry without it throws, and the
                                // catch ends the whole loop, so only the entries before it are
                                // sorted. Example: if the third entry lacks deleted, the first two
                                // are handled and the rest are ignored.
                                if ( _record.getInt("deleted") == 0 ) {
                                    createOrUpdate.add(id);
                                    recordsMap.append(id, _record);
                                } else {
                                    delete.add(id);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG,e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                        try {
                            // Deletes every record listed as deleted, by id, in one statement.
                            final PreparedDelete<Record> del = (PreparedDelete<Record>) getHelper().getRecordDao().deleteBuilder().where().in("id", delete).prepare();
                            getHelper().getRecordDao().delete(del);
                        } catch (SQLException e) {
                            Log.e(TAG,e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                        try {
                            // Stored records only get their dates and times from the server. Name,
                            // description, delay and links stay as they are locally.
                            final List<Record> records = getHelper().getRecordDao().queryBuilder().where().in("id", createOrUpdate).query();
                            getHelper().getRecordDao().callBatchTasks(new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {

                                    for ( Record record: records ) {
                                        JSONObject _record = recordsMap.get(record.getId());
                                        // Server times are in seconds and local ones in
                                        // milliseconds. Example: a start_date of 86400 gives
                                        // Date(86400000), and a null finish_date gives Date(0).
                                        record.setStartDate(new Date(_record.getLong("start_date")*1000));
                                        record.setFinishDate(new Date(_record.isNull("finish_date")?0:_record.getLong("finish_date")*1000));
                                        // start_time and finish_time must be present and non-null
                                        // here. In the insert pass below, null becomes 0 instead.
                                        record.setStartTime(_record.getLong("start_time")*1000);
                                        record.setFinishTime(_record.getLong("finish_time")*1000);
                                        // Marks the row as matching the server, which keeps it out
                                        // of the is_updated false query in updateRecords.
                                        record.setUpdated(true);
                                        record.update();
                                        recordsMap.remove(record.getId());
                                    }

                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG,e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                        try {
                            // Insert pass: recordsMap now holds only records with no stored row.
                            // An exception from a required key ends the pass for the remaining
                            // records.
                            getHelper().getRecordDao().callBatchTasks( new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {
                                    for ( int i=0; i < recordsMap.size(); i++ ) {
                                        JSONObject source = recordsMap.valueAt(i);

                                        Record record = new Record();
                                        try {
                                            // target, complexcity and gender are each optional. A
                                            // null value, or an id missing from dictValues, leaves
                                            // the link unset. A malformed object is only logged,
                                            // so the record is still inserted.
                                            JSONObject target = !source.isNull("target") ? source.getJSONObject("target") : null;
                                            if ( target != null ) {
                                                DictValue v = dictValues.get(target.getInt("id"));
                                                if ( v!=null )
                                                    record.setTarget(dictValues.get(target.getInt("id")));
                                                else
                                                    Log.i(TAG, "Missed dict value this id " + target.getInt("id"));
                                            } else {
                                                Log.i(TAG,"Target is null");
                                            }
                                        } catch (JSONException e) {
                                            Log.e(TAG,e.getLocalizedMessage() );
                                        }

                                        try {
                                            JSONObject complexcity =  !source.isNull("complexcity") ? source.getJSONObject("complexcity") : null;
                                            if ( complexcity!=null ) {
                                                DictValue v = dictValues.get(complexcity.getInt("id"));
                                                if ( v!=null )
                                                    record.setComplexcity(dictValues.get(complexcity.getInt("id")));
                                                else
                                                    Log.i(TAG, "Missed dict value this id " + complexcity.getInt("id"));
                                            } else {
                                                Log.i(TAG, "Complexity is null");
                                            }
                                        } catch (JSONException e) {
                                            Log.e(TAG,e.getLocalizedMessage() );
                                        }

                                        try {
                                            JSONObject gender = !source.isNull("gender") ? source.getJSONObject("gender"):null;
                                            if ( gender != null ) {
                                                DictValue v = dictValues.get(gender.getInt("id"));
                                                if ( v!=null )
                                                    record.setGender(dictValues.get(gender.getInt("id")));
                                                else
                                                    Log.i(TAG, "Missed dict value this id " + gender.getInt("id"));
                                            } else {
                                                Log.i(TAG,"Gender is null");
                                            }

                                        } catch (JSONException e) {
                                            Log.e(TAG,e.getLocalizedMessage() );
                                        }

                                        record.setId(source.getInt("id"));
                                        record.setName(source.getString("name"));
                                        record.setDescription(source.getString("description"));
                                        record.setDelay(source.getInt("delay"));
                                        // getCurrentUser returns the in-memory user here, since
                                        // this fetch already read its lastUpdate.
                                        record.setUser(getCurrentUser());
                                        // Nullable in this pass: a missing or null start_date
                                        // gives Date(0), and likewise for the other three. Present
                                        // values are seconds turned into milliseconds.
                                        record.setStartDate(new Date(source.isNull("start_date")?0:source.getLong("start_date") * 1000));
                                        record.setFinishDate(new Date(source.isNull("finish_date")?0:source.getLong("finish_date") * 1000));
                                        record.setStartTime(source.isNull("start_time")?0:source.getLong("start_time") * 1000);
                                        record.setFinishTime(source.isNull("finish_time")?0:source.getLong("finish_time") * 1000);
                                        record.setUpdated(true);
                                        // Inserted under the server's id. This record then becomes
                                        // the parent of the exercise entries below.
                                        record.create();

                                        // exercisesattrain is optional for records. Each entry in
                                        // it is split on its required deleted flag.
                                        if (source.has("exercisesattrain")) {
                                            final JSONArray _exercises = source.getJSONArray("exercisesattrain");
                                            ArrayList<Integer> deleteExercises = new ArrayList<Integer>();
                                            ArrayList<Integer> createOrUpdateExercises = new ArrayList<Integer>();

                                            final SparseArray<JSONObject> exercisesMap = new SparseArray<JSONObject>();

                                            for (int j = 0; j < _exercises.length(); j++) {
                                                JSONObject exercise =(JSONObject) _exercises.get(j);
                                                Integer id = exercise.getInt("id");
                                                if ( exercise.getInt("deleted") == 0 ) {
                                                    createOrUpdateExercises.add(id);
                                                    exercisesMap.append(id, exercise);
                                                } else {
                                                    deleteExercises.add(id);
                                                }
                                            }

                                            try {
                                                // Deletes the listed exercise entries by id,
                                                // whichever record they belong to.
                                                final PreparedDelete<ExerciseAtRecord> del = (PreparedDelete<ExerciseAtRecord>) getHelper().getExerciseAtRecordDao().deleteBuilder().where().in("id", deleteExercises).prepare();
                                                getHelper().getExerciseAtRecordDao().delete(del);
                                            } catch (SQLException e) {
                                                Log.e(TAG,e.getLocalizedMessage());
                                            }

                                            try {
                                                // Stored entries keep their record and exercise
                                                // links and get only their order and comment.
                                                List<ExerciseAtRecord> exercises = getHelper().getExerciseAtRecordDao().
                                                        queryBuilder().where().in("id", createOrUpdateExercises).query();
                                                for (ExerciseAtRecord exercise: exercises) {
                                                    JSONObject e_source = exercisesMap.get(exercise.getId());
                                                    // Without an order, the entry's own id is used as
                                                    // its order. Example: entry 42 with no order key
                                                    // gets 42.0.
                                                    exercise.setOrder(e_source.has("order") ? e_source.getDouble("order"):exercise.getId());
                                                    // A missing or null comment becomes an empty string.
                                                    exercise.setComment(e_source.has("comment")&&!e_source.isNull("comment") ? e_source.getString("comment"):"");
                                                    exercise.setUpdated(true);
                                                    exercise.update();
                                                    exercisesMap.remove(exercise.getId());
                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG,e.getLocalizedMessage());
                                            }

                                            // Entries with no stored row are inserted under this
                                            // record. Each one's failure is caught on its own, so
                                            // the others still run.
                                            for ( int g=0; g<exercisesMap.size(); g++ ) {

                                                try {
                                                    JSONObject e_source = exercisesMap.valueAt(g);
                                                    ExerciseAtRecord exercise = new ExerciseAtRecord();
                                                    exercise.setId(e_source.getInt("id"));
                                                    exercise.setRecord(record);
                                                    // The exercise comes from exe by the nested exercise
                                                    // id. An id not in that cache gives a null link.
                                                    exercise.setExercise(exe.get(e_source.getJSONObject("exercise").getInt("id")));
                                                    exercise.setOrder(e_source.has("order") ? e_source.getDouble("order"):e_source.getInt("id"));
                                                    exercise.setComment(e_source.has("comment")&&!e_source.isNull("comment") ? e_source.getString("comment"):"");
                                                    exercise.setUpdated(true);
                                                    exercise.create();

                                                    // approaches is required. Without it the entry is
                                                    // still saved but gets no approaches, and the loop
                                                    // moves on to the next entry.
                                                    JSONArray approaches = e_source.getJSONArray("approaches");
                                                    for (int f=0; f<approaches.length(); f++) {
                                                        JSONObject _approach = (JSONObject) approaches.get(f);
                                                        try {
                                                            // Looked up by server id, so an approach already
                                                            // stored is updated rather than duplicated.
                                                            List<Approach> list = getHelper().getApproachDao().queryForEq("id", _approach.getInt("id"));
                                                            Approach approach;
                                                            if ( list.size() > 0 ) {
                                                                approach = list.get(0);
                                                            } else {
                                                                approach = new Approach();
                                                            }

                                                            approach.setNumber(_approach.getInt("number"));
                                                            approach.setParam(_approach.getDouble("param"));
                                                            approach.setParam2(_approach.getInt("param2"));
                                                            approach.setUpdated(true);
                                                            approach.setExerciseAtRecord(exercise);

                                                            // A null id marks an approach that was not found
                                                            // above. It gets the server id and a rest time equal
                                                            // to the record's delay times 1000. Example: a delay
                                                            // of 90 gives 90000.
                                                            if (approach.getId() == null) {
                                                                approach.setId(_approach.getInt("id"));
                                                                approach.setRestTime(record.getDelay().longValue() * 1000L);
                                                                approach.createAsync();
                                                            }
                                                            else
                                                                approach.updateAsync();
                                                        } catch (SQLException e) {
                                                            Log.e(TAG,e.getLocalizedMessage());
                                                        }

                                                    }
                                                } catch (Exception e) {
                                                    Log.e(TAG,e.getLocalizedMessage());
                                                }
                                            }

                                        }
                                    }
                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG,e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                        try {
                            // Reloads the user row once all writes are done.
                            currentUser.refresh();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // onFinish is called without a null check, so this method needs a
                        // listener.
                        listener.onFinish();
                    }
                };
                task.execute();
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                if ( e.getLocalizedMessage()!=null ) Log.e(TAG,e.getLocalizedMessage());
                listener.onFailure(e);
            }
            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                if ( e.getLocalizedMessage()!=null ) Log.e(TAG, e.getLocalizedMessage());
                listener.onFailure(e);
            }
            @Override
            public void onFailure(Throwable e, String errorResponse) {
                if ( e.getLocalizedMessage()!=null ) Log.e(TAG, e.getLocalizedMessage());
                listener.onFailure(e);
            }
        });
    }


    /**
     * Pulls training plans changed since lastUpdate, with show_deleted=1 so that removals arrive
     * as entries with deleted set. Deleted trains are removed, stored ones get their exercise
     * entries and approaches refreshed, and new ones are inserted whole with their dict-value
     * links.
     */
    public static void fetchTrains(final OperationListener listener) {
        Log.i(TAG,"LAST UPDATE TRAINS " + String.valueOf(currentUser.getLastUpdate().getTime() / 1000));
        ZaldaNiaAPIClient.getEntity("trains/0?show_deleted=1&lastupdate=" + String.valueOf(currentUser.getLastUpdate().getTime() / 1000), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(final JSONArray response) {
                AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... objects) {
                        ArrayList<Integer> delete = new ArrayList<Integer>();
                        ArrayList<Integer> createOrUpdate = new ArrayList<Integer>();

                        final SparseArray<JSONObject> trainsMap = new SparseArray<JSONObject>();

                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject _train = (JSONObject) response.get(i);
                                Integer id = _train.getInt("id");
                                // deleted is required. As in fetchRecords, an entry without it
                                // ends the sorting loop.
                                if ( _train.getInt("deleted") == 0 ) {
                                    createOrUpdate.add(id);
                                    trainsMap.append(id,_train);
                                } else {
                                    delete.add(id);
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG,e.getLocalizedMessage());
                        }

                        try {
                            // One delete by id removes all trains marked deleted.
                            final PreparedDelete<Train> del = (PreparedDelete<Train>) getHelper().getTrainDao().deleteBuilder().where().in("id", delete).prepare();
                            getHelper().getTrainDao().delete(del);
                        } catch (SQLException e) {
                            Log.e(TAG,e.getLocalizedMessage());
                        }
                        try {
                            // Stored trains keep their own fields. Only their exercise entries and
                            // approaches change, and then the row is written back.
                            final List<Train> trains = getHelper().getTrainDao().queryBuilder().where().in("id", createOrUpdate).query();
                            getHelper().getRecordDao().callBatchTasks( new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {

                                        for (Train train: trains) {
                                            JSONObject _train = trainsMap.get(train.getId());
                                            // exercisesattrain is required for trains. A missing
                                            // array throws out of the batch task, and the
                                            // remaining stored trains are skipped.
                                            JSONArray _exercises = _train.getJSONArray("exercisesattrain");
                                            ArrayList<Integer> deleteExercises = new ArrayList<Integer>();
                                            ArrayList<Integer> createOrUpdateExercises = new ArrayList<Integer>();

                                            final SparseArray<JSONObject> exercisesMap = new SparseArray<JSONObject>();

                                            for (int j=0; j<_exercises.length();j++) {
                                                JSONObject exercise = (JSONObject) _exercises.get(j);
                                                Integer id = exercise.getInt("id");
                                                if ( exercise.getInt("deleted")==0 ) {
                                                    createOrUpdateExercises.add(id);
                                                    exercisesMap.append(id, exercise);
                                                } else {
                                                    deleteExercises.add(id);
                                                }
                                            }

                                            try {
                                                // Removes the exercise entries marked deleted, by
                                                // id.
                                                PreparedDelete<ExerciseAtTrain> del = (PreparedDelete<ExerciseAtTrain>) getHelper().getExerciseAtTrainDao().deleteBuilder().where().in("id", deleteExercises).prepare();
                                                getHelper().getExerciseAtTrainDao().delete(del);
                                            }
                                            catch (SQLException e) {
                                                Log.e(TAG,e.getLocalizedMessage());
                                            }

                                            try {
                                                List<ExerciseAtTrain> exercises = getHelper().getExerciseAtTrainDao().
                                                        queryBuilder().where().in("id", createOrUpdateExercises).query();
                                                for (ExerciseAtTrain exercise: exercises) {
                                                    JSONObject e_source = exercisesMap.get(exercise.getId());
                                                    // Without an order the entry gets 1, unlike exercise
                                                    // entries of records, which fall back to their id.
                                                    exercise.setOrder(e_source.has("order") ? e_source.getDouble("order"):1);
                                                    exercise.update();
                                                    exercisesMap.remove(exercise.getId());
                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG,e.getLocalizedMessage());
                                            }

                                            // The remaining entries are new and are inserted under
                                            // this train, each with its approaches. A failure
                                            // skips only that entry.
                                            for ( int g=0; g<exercisesMap.size(); g++ ) {

                                                try {
                                                    JSONObject e_source = exercisesMap.valueAt(g);
                                                    ExerciseAtTrain exercise = new ExerciseAtTrain();
                                                    exercise.setId(e_source.getInt("id"));
                                                    exercise.setTrain(train);
                                                    exercise.setExercise(exe.get(e_source.getJSONObject("exercise").getInt("id")));
                                                    exercise.setOrder(e_source.has("order") ? e_source.getDouble("order"):1);
                                                    exercise.create();

                                                    JSONArray approaches = e_source.getJSONArray("approaches");
                                                    for (int f=0; f<approaches.length(); f++) {
                                                        JSONObject _approach = (JSONObject) approaches.get(f);

                                                        try {
                                                            // Train approaches are looked up by id and then
                                                            // inserted or updated directly, with no updated flag
                                                            // and no rest time.
                                                            List<ApproachAtTrain> list = getHelper().getApproachAtTrainDao().queryForEq("id", _approach.getInt("id"));
                                                            ApproachAtTrain approach;
                                                            if ( list.size() > 0 )
                                                                approach = list.get(0);
                                                            else
                                                                approach = new ApproachAtTrain();

                                                            approach.setNumber(_approach.getInt("number"));
                                                            approach.setParam(_approach.getDouble("param"));
                                                            approach.setParam2(_approach.getInt("param2"));
                                                            approach.setExerciseAtTrain(exercise);

                                                            if (approach.getId() == null) {
                                                                approach.setId(_approach.getInt("id"));
                                                                approach.create();
                                                            }
                                                            else
                                                                approach.update();
                                                        } catch (SQLException e) {
                                                            Log.e(TAG,e.getLocalizedMessage());
                                                        }

                                                    }
                                                } catch (Exception e) {
                                                    Log.e(TAG,e.getLocalizedMessage());
                                                }
                                            }
                                            // Written back and dropped from trainsMap so the
                                            // insert pass skips this train.
                                            train.update();
                                            trainsMap.remove(train.getId());
                                        }

                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG,e.getLocalizedMessage());
                        }

                        try {
                            // Insert pass: trainsMap now holds only trains with no stored row. An
                            // exception, such as a missing required key, ends the pass for the
                            // remaining trains.
                            getHelper().getTrainDao().callBatchTasks(new Callable<Object>() {
                                @Override
                                public Object call() throws Exception {

                                    for (int i=0; i< trainsMap.size(); i++) {

                                        JSONObject source = trainsMap.valueAt(i);

                                        Train train = new Train();

                                        try {
                                            // Same optional dict-value links as in fetchRecords: a
                                            // null value or an unknown id leaves the link unset,
                                            // and the train is still inserted.
                                            JSONObject target = !source.isNull("target") ? source.getJSONObject("target") : null;
                                            if ( target != null ) {
                                                DictValue v = dictValues.get(target.getInt("id"));
                                                if ( v!=null )
                                                    train.setTarget(dictValues.get(target.getInt("id")));
                                                else
                                                    Log.i(TAG, "Missed dict value this id " + target.getInt("id"));
                                            } else {
                                                Log.i(TAG,"Target is null");
                                            }
                                        } catch (JSONException e) {
                                            Log.e(TAG,e.getLocalizedMessage() );
                                        }

                                        try {
                                            JSONObject complexcity =  !source.isNull("complexcity") ? source.getJSONObject("complexcity") : null;
                                            if ( complexcity!=null ) {
                                                DictValue v = dictValues.get(complexcity.getInt("id"));
                                                if ( v!=null )
                                                    train.setComplexcity(dictValues.get(complexcity.getInt("id")));
                                                else
                                                    Log.i(TAG, "Missed dict value this id " + complexcity.getInt("id"));
                                            } else {
                                                Log.i(TAG, "Complexity is null");
                                            }
                                        } catch (JSONException e) {
                                            Log.e(TAG,e.getLocalizedMessage() );
                                        }

                                        try {
                                            JSONObject gender = !source.isNull("gender") ? source.getJSONObject("gender"):null;
                                            if ( gender != null ) {
                                                DictValue v = dictValues.get(gender.getInt("id"));
                                                if ( v!=null )
                                                    train.setGender(dictValues.get(gender.getInt("id")));
                                                else
                                                    Log.i(TAG, "Missed dict value this id " + gender.getInt("id"));
                                            } else {
                                                Log.i(TAG,"Gender is null");
                                            }

                                        } catch (JSONException e) {
                                            Log.e(TAG,e.getLocalizedMessage() );
                                        }

                                        train.setId(source.getInt("id"));
                                        train.setName(source.getString("name"));
                                        train.setDescription(source.getString("description"));
                                        train.setDelay(source.getInt("delay"));
                                        train.setUser(getCurrentUser());
                                        // A missing or null date becomes Date(0). Present values
                                        // are seconds turned into milliseconds.
                                        train.setStartDate(new Date(source.isNull("start_date")?0:source.getLong("start_date") * 1000));
                                        train.setFinishDate(new Date(source.isNull("finish_date")?0:source.getLong("finish_date") * 1000));
                                        train.create();
                                        // Required here as well. The entry split, deletes, updates
                                        // and inserts below repeat the stored-train steps for this
                                        // new train.
                                        JSONArray _exercises = source.getJSONArray("exercisesattrain");
                                        ArrayList<Integer> deleteExercises = new ArrayList<Integer>();
                                        ArrayList<Integer> createOrUpdateExercises = new ArrayList<Integer>();

                                        final SparseArray<JSONObject> exercisesMap = new SparseArray<JSONObject>();

                                        for (int j=0; j<_exercises.length();j++) {
                                            JSONObject exercise = (JSONObject) _exercises.get(j);
                                            Integer id = exercise.getInt("id");
                                            if ( exercise.getInt("deleted")==0 ) {
                                                createOrUpdateExercises.add(id);
                                                exercisesMap.append(id, exercise);
                                            } else {
                                                deleteExercises.add(id);
                                            }
                                        }

                                        try {
                                            PreparedDelete<ExerciseAtTrain> del = (PreparedDelete<ExerciseAtTrain>) getHelper().getExerciseAtTrainDao().deleteBuilder().where().in("id", deleteExercises).prepare();
                                            getHelper().getExerciseAtTrainDao().delete(del);
                                        }
                                        catch (SQLException e) {
                                            Log.e(TAG,e.getLocalizedMessage());
                                        }

                                        try {
                                            List<ExerciseAtTrain> exercises = getHelper().getExerciseAtTrainDao().
                                                    queryBuilder().where().in("id", createOrUpdateExercises).query();
                                            for (ExerciseAtTrain exercise: exercises) {
                                                JSONObject e_source = exercisesMap.get(exercise.getId());
                                                exercise.setOrder(e_source.has("order") ? e_source.getDouble("order"):1);
                                                exercise.update();
                                                exercisesMap.remove(exercise.getId());
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG,e.getLocalizedMessage());
                                        }

                                        for ( int g=0; g<exercisesMap.size(); g++ ) {

                                            try {
                                                JSONObject e_source = exercisesMap.valueAt(g);
                                                ExerciseAtTrain exercise = new ExerciseAtTrain();
                                                exercise.setId(e_source.getInt("id"));
                                                exercise.setTrain(train);
                                                exercise.setExercise(exe.get(e_source.getJSONObject("exercise").getInt("id")));
                                                exercise.setOrder(e_source.has("order") ? e_source.getDouble("order"):1);
                                                exercise.create();

                                                JSONArray approaches = e_source.getJSONArray("approaches");
                                                for (int f=0; f<approaches.length(); f++) {
                                                    JSONObject _approach = (JSONObject) approaches.get(f);

                                                    try {
                                                        List<ApproachAtTrain> list = getHelper().getApproachAtTrainDao().queryForEq("id", _approach.getInt("id"));
                                                        ApproachAtTrain approach;
                                                        if ( list.size() > 0 )
                                                            approach = list.get(0);
                                                        else
                                                            approach = new ApproachAtTrain();

                                                        approach.setNumber(_approach.getInt("number"));
                                                        approach.setParam(_approach.getDouble("param"));
                                                        approach.setParam2(_approach.getInt("param2"));
                                                        approach.setExerciseAtTrain(exercise);

                                                        if (approach.getId() == null) {
                                                            approach.setId(_approach.getInt("id"));
                                                            approach.create();
                                                        }
                                                        else
                                                            approach.update();
                                                    } catch (SQLException e) {
                                                        Log.e(TAG,e.getLocalizedMessage());
                                                    }

                                                }
                                            } catch (Exception e) {
                                                Log.e(TAG,e.getLocalizedMessage());
                                            }
                                        }
                                    }


                                    return null;
                                }
                            });
                        } catch (Exception e) {
                            Log.e(TAG,e.getLocalizedMessage());
                        }

                        try {
                            // Reloads the user row once all passes are done.
                            currentUser.refresh();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // Called without a null check, as in fetchRecords.
                        listener.onFinish();
                    }
                };
                task.execute();
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                if ( e.getLocalizedMessage()!=null ) Log.e(TAG,e.getLocalizedMessage());
                listener.onFailure(e);
            }
            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                if ( e.getLocalizedMessage()!=null ) Log.e(TAG, e.getLocalizedMessage());
                listener.onFailure(e);
            }
            @Override
            public void onFailure(Throwable e, String errorResponse) {
                if ( e.getLocalizedMessage()!=null ) Log.e(TAG, e.getLocalizedMessage());
                listener.onFailure(e);
            }

        });
    }

    /**
     * Pulls exercises changed since lastUpdate. Deleted ones are removed, stored ones get a new
     * name, photos, description and video, and new ones are inserted with their properties, each
     * linked to a dict value from dictValues. exe is rebuilt at the end.
     */
    public static void fetchExercises(final OperationListener listener) {
        ZaldaNiaAPIClient.getEntity("exercises?lastupdate=" + String.valueOf(currentUser.getLastUpdate().getTime() / 1000), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(final JSONArray response) {
                AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object... objects) {
                        // A JSONException while sorting the entries, such as an entry without
                        // deleted, skips both passes. The cache rebuild still runs.
                        try {
                            ArrayList<Integer> delete = new ArrayList<Integer>();
                            ArrayList<Integer> createOrUpdate = new ArrayList<Integer>();

                            final SparseArray<JSONObject> exercisesMap = new SparseArray<JSONObject>();

                            for (int i = 0; i < response.length(); i++) {
                                JSONObject _exercise = (JSONObject) response.get(i);
                                Integer id = _exercise.getInt("id");

                                if (_exercise.getInt("deleted") == 0) {
                                    createOrUpdate.add(id);
                                    exercisesMap.append(id, _exercise);

                                } else {
                                    delete.add(id);
                                }
                            }

                            try {
                                // Removes all exercises marked deleted in one statement by id.
                                final PreparedDelete<Exercise> del = (PreparedDelete<Exercise>) getHelper().getExerciseDao().deleteBuilder().where().in("id", delete).prepare();
                                getHelper().getExerciseDao().delete(del);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            try {
                                final List<Exercise> exercises = getHelper().getExerciseDao().queryBuilder().where().in("id", createOrUpdate).query();
                                // Every text field is required. A missing one throws out of the
                                // batch task and stops the updates for the rest. Properties of
                                // stored exercises are not touched.
                                getHelper().getRecordDao().callBatchTasks(new Callable<Object>() {
                                    @Override
                                    public Object call() throws Exception {
                                        for (Exercise exercise : exercises) {
                                            JSONObject source = exercisesMap.get(exercise.getId());
                                            exercise.setName(source.getString("name"));
                                            exercise.setPhoto1(source.getString("photo1"));
                                            exercise.setPhoto2(source.getString("photo2"));
                                            exercise.setDescription(source.getString("description"));
                                            exercise.setVideo(source.getString("video"));

                                            exercise.update();
                                            exercisesMap.remove(exercise.getId());
                                        }

                                        return null;
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Insert pass over exercises with no stored row. Properties are
                                // handled only here.
                                getHelper().getExerciseDao().callBatchTasks(new Callable<Object>() {
                                    @Override
                                    public Object call() throws Exception {
                                        for (int i = 0; i < exercisesMap.size(); i++) {
                                            JSONObject source = exercisesMap.valueAt(i);
                                            Exercise exercise = new Exercise();

                                            exercise.setId(source.getInt("id"));
                                            exercise.setName(source.getString("name"));
                                            exercise.setPhoto1(source.getString("photo1"));
                                            exercise.setPhoto2(source.getString("photo2"));
                                            exercise.setDescription(source.getString("description"));
                                            exercise.setVideo(source.getString("video"));

                                            exercise.create();

                                            // properties is required. An entry without an id is
                                            // logged and skipped.
                                            JSONArray _properties = source.getJSONArray("properties");
                                            ArrayList<Integer> propertyIds = new ArrayList<Integer>();
                                            SparseArray<JSONObject> propertiesMap = new SparseArray<JSONObject>();
                                            for (int j = 0; j < _properties.length(); j++) {
                                                try {
                                                    JSONObject _property = (JSONObject) _properties.get(j);
                                                    Integer id = _property.getInt("id");
                                                    propertyIds.add( id );
                                                    propertiesMap.append(id, _property);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            try {
                                                // Stored properties among these ids are moved onto
                                                // this new exercise and relinked to their dict
                                                // value. One whose value_id is missing from
                                                // dictValues is left unchanged, but it is still
                                                // dropped from the map, so it is not inserted
                                                // either.
                                                final List<Property> properties = getHelper().getPropertyDao().
                                                        queryBuilder().where().in("id", propertyIds).query();

                                                getHelper().getPropertyDao().callBatchTasks(new Callable<Object>() {
                                                    @Override
                                                    public Object call() throws Exception {
                                                        for (Property property: properties) {
                                                            JSONObject _property = propertiesMap.get(property.getId());
                                                            property.setExercise(exercise);
                                                            DictValue dictValue = dictValues.get(_property.getInt("value_id"));
                                                            if ( dictValue != null ) {
                                                                property.setDictvalue(dictValue);
                                                                property.update();
                                                            } else {
                                                                Log.i(TAG, "Missed dict value this id " + _property.getInt("value_id"));
                                                            }
                                                            propertiesMap.remove(property.getId());
                                                        }
                                                        return null;
                                                    }
                                                });
                                            }   catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // The rest are new properties. Each is inserted only
                                            // when its value_id is in dictValues; otherwise it is
                                            // logged and skipped.
                                            for (int j = 0; j < propertiesMap.size(); j++) {
                                                JSONObject _property = propertiesMap.valueAt(j);
                                                Integer id = _property.getInt("id");
                                                Property property = new Property();
                                                property.setExercise(exercise);
                                                property.setId(id);
                                                DictValue dictValue = dictValues.get(_property.getInt("value_id"));
                                                if ( dictValue != null ) {
                                                    property.setDictvalue(dictValue);
                                                    property.create();
                                                } else {
                                                    Log.i(TAG, "Missed dict value this id " + _property.getInt("value_id"));
                                                }
                                            }
                                        }
                                        return null;
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getLocalizedMessage());
                        }
                        // Runs even after failures, so exe mirrors the table before fetchRecords
                        // and fetchTrains link exercise entries through it.
                        makeExercisesCache();
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // Reports completion without a null check.
                        listener.onFinish();
                    }
                };
                task.execute();
            }

            @Override
            public void onFailure(Throwable e, JSONObject errorResponse) {
                if ( e.getLocalizedMessage()!=null ) Log.e(TAG,e.getLocalizedMessage());
                listener.onFailure(e);
            }

            @Override
            public void onFailure(Throwable e, JSONArray errorResponse) {
                if ( e.getLocalizedMessage()!=null ) Log.e(TAG,e.getLocalizedMessage());
                listener.onFailure(e);
            }
            @Override
            public void onFailure(Throwable e, String errorResponse) {
                if ( e.getLocalizedMessage()!=null ) Log.e(TAG,e.getLocalizedMessage());
                listener.onFailure(e);
            }
        });

    }

    /**
     * Guards fetchMeta against overlapping runs. It is set when a run starts and cleared when
     * fetchTrains finishes or any step reports onFailure.
     */
    private static boolean in_action = false;

    /**
     * Full sync, one step at a time: clearTrash, syncData, updateData, then fetchDictionaries,
     * fetchExercises, fetchRecords and fetchTrains. Local deletions, new rows and local edits go
     * to the server before anything is pulled. Dictionaries are pulled first because exercises,
     * records and trains link dict values only through dictValues. Exercises come before records
     * and trains for the same reason, with exe. lastUpdate moves to the time the run started only
     * after fetchTrains finishes. After a failure at any step, the next run asks again from the old
     * timestamp. A call made while a run is active gets onFinish at once and syncs nothing. The
     * listener must be non-null, since several steps call it without a check.
     */
    public static void fetchMeta(final OperationListener listener) {
        if ( in_action ) {
            if (listener!= null) listener.onFinish();
            return;
        }
        // Set on the calling thread before the first step starts. The later steps clear it from
        // their callbacks.
        in_action = true;
        // Taken before anything is pulled, so what changes on the server during the run is pulled
        // again by the next one.
        final Date started = new Date();
        // clearTrash reports onFinish once its delete requests have been sent, not answered, and
        // the PUTs of updateData work the same way. syncData gets each reply before going on,
        // since syncPost returns it.
        clearTrash(new OperationListener() {
            @Override
            public void onFinish() {
                syncData(new OperationListener() {
                    @Override
                    public void onFinish() {
                        updateData(new OperationListener() {
                            @Override
                            public void onFinish() {
                                // Progress here and in the later steps is reported with 0 percent
                                // and a status text for the step that is starting.
                                listener.onProgress(0, "Обновление параметров");
                                fetchDictionaries(new OperationListener() {
                                    @Override
                                    public void onFinish() {
                                        listener.onProgress(0, "Обновление упражнений");
                                        fetchExercises(new OperationListener() {
                                            @Override
                                            public void onFinish() {
                                                listener.onProgress(0, "Обновление записей календаря");
                                                fetchRecords(new OperationListener() {
                                                    @Override
                                                    public void onFinish() {
                                                        listener.onProgress(0, "Обновление списка тренировок");
                                                        fetchTrains(new OperationListener() {
                                                            @Override
                                                            public void onFinish() {
                                                                // The run's start, in device time, becomes
                                                                // the lastupdate of the next run.
                                                                currentUser.setLastUpdate(started);
                                                                try {
                                                                    currentUser.update();
                                                                } catch (SQLException e) {
                                                                    Log.e(TAG, e.getLocalizedMessage());
                                                                }
                                                                // Cleared before onFinish, so the listener can start
                                                                // a new run from inside onFinish.
                                                                in_action = false;
                                                                listener.onFinish();
                                                            }

                                                            @Override
                                                            public void onProgress(int percent, String status) {
                                                                listener.onProgress(percent, status);
                                                            }

                                                            @Override
                                                            public void onFailure(Throwable e) {
                                                                if (listener != null)
                                                                    listener.onFailure(e);
                                                                // No later step runs after a failure. The flag is
                                                                // cleared so fetchMeta can be called again.
                                                                in_action = false;
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onProgress(int percent, String status) {
                                                        listener.onProgress(percent, status);
                                                    }

                                                    @Override
                                                    public void onFailure(Throwable e) {
                                                        if (listener != null)
                                                            listener.onFailure(e);
                                                        in_action = false;
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onProgress(int percent, String status) {
                                                listener.onProgress(percent, status);
                                            }

                                            @Override
                                            public void onFailure(Throwable e) {
                                                if (listener != null)
                                                    listener.onFailure(e);
                                                in_action = false;
                                            }
                                        });
                                    }

                                    @Override
                                    public void onProgress(int percent, String status) {
                                        if (listener != null) {
                                            listener.onProgress(percent, status);
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable e) {
                                        if (listener != null) {
                                            listener.onFailure(e);
                                        }
                                        in_action = false;
                                    }
                                });
                            }

                            @Override
                            public void onProgress(int percent, String status) {
                                if (listener != null) {
                                    listener.onProgress(percent, status);
                                }
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                if (listener != null) {
                                    listener.onFailure(e);
                                }
                                in_action = false;
                            }
                        });
                    }

                    @Override
                    public void onProgress(int percent, String status) {
                        if (listener != null) {
                            listener.onProgress(percent, status);
                        }
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        if (listener != null) {
                            listener.onFailure(e);
                        }
                        in_action = false;
                    }
                });
            }

            @Override
            public void onProgress(int percent, String status) {
                if (listener != null ) {
                    listener.onProgress(percent, status);
                }
            }

            @Override
            public void onFailure(Throwable e) {
                if ( e.getLocalizedMessage()!=null ) Log.e(TAG,e.getLocalizedMessage());
                if ( listener!= null ) listener.onFailure(e);
                in_action = false;
            }
        });

    }

    /**
     * Queues a server deletion as a TrashItem row for entity and id, then tries at once to send
     * all queued deletions. If the insert fails, only a log line is written, and the flush still
     * runs.
     */
    public static void trashEntity(String entity, Integer id) {
        TrashItem trashItem = new TrashItem(entity, id);
        try {
            trashItem.create();
        } catch (SQLException e) {
            Log.e(TAG,e.getLocalizedMessage());
        }
        clearTrash(null);
    }

    public static void clearTrash(final OperationListener listener) {
        // Nothing is sent while the API is unreachable. Queued items stay in the table for a later
        // call.
        if ( ZaldaNiaAPIClient.isReachable() ) {
            AsyncTask<Object,Object,Object> task = new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... objects) {
                    try {
                        // Every queued item is sent as a DELETE to the path given by its toString.
                        // The row is removed only when a JSON object comes back, so a failed or
                        // otherwise answered request leaves it queued for the next flush.
                        List<TrashItem> list = getHelper().getTrash().queryForAll();
                        for ( final TrashItem trashItem: list ) {
                            ZaldaNiaAPIClient.delete(trashItem.toString(), new JsonHttpResponseHandler(){
                                @Override
                                public void onSuccess(JSONObject response) {
                                    try {
                                        trashItem.delete();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // onFinish follows once all requests are sent, and their answers may arrive
                    // later.
                    if ( listener != null ) listener.onFinish();
                }
            };
            task.execute();
        } else {
            // Unreachable: the listener finishes at once and nothing is removed.
            if ( listener != null) listener.onFinish();
        }
    }

    /**
     * Posts every record with no server id to trains and stores the id the server returns.
     * syncPost hands back the reply directly, so each record waits for its answer. A null reply
     * leaves the row without an id, to be posted again next time.
     */
    private static void syncRecords(final OperationListener listener) {
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                try {
                    // A null id marks a record the server has not seen yet.
                    List<Record> records = getHelper().getRecordDao().queryBuilder().where().isNull("id").query();
                    for ( int i=0; i<records.size(); i++ ) {
                        Record record = records.get(i);
                        JSONObject object = new JSONObject();
                        object.put("name", record.getName());
                        object.put("user_id", getCurrentUser().getId());
                        object.put("delay", record.getDelay());
                        object.put("description", record.getDescription());
                        object.put("deleted", 0);
                        object.put("parent_id", record.getParentId());
                        object.put("is_active", true);
                        object.put("is_record", true);
                        // Dates and times go out in seconds. Example: a start_time of 3600000 ms
                        // is sent as 3600.
                        object.put("start_date", record.getStartDate().getTime()/1000);
                        object.put("finish_date", record.getFinishDate().getTime()/1000);
                        object.put("start_time", record.getStartTime()/1000);
                        object.put("finish_time", record.getFinishTime()/1000);

                        // target, complexity and gender are sent as objects holding just an id,
                        // under the same keys that fetchRecords reads back.
                        JSONObject target = new JSONObject();
                        target.put("id", record.getTarget().getId());
                        object.put("target", target);

                        JSONObject complexity = new JSONObject();
                        complexity.put("id", record.getComplexity().getId());
                        object.put("complexcity", complexity);

                        JSONObject gender = new JSONObject();
                        gender.put("id", record.getGender().getId());
                        object.put("gender", gender);

                        String request = object.toString();
                        Log.i("SYNC", request);
                        JSONObject result = ZaldaNiaAPIClient.syncPost("trains", request);
                        if ( result != null ) {
                            try {
                                // Storing the server id drops the record from this query next
                                // time. It also lets syncExercisesAtRecord send that id as the
                                // train of the record's entries.
                                Integer id = result.getInt("id");
                                Log.i("SYNC", String.valueOf(id));
                                record.setId(id);
                                record.update();
                            } catch (JSONException e) {
                                Log.e(TAG,e.getLocalizedMessage());
                            }
                        }
                    }
                } catch (SQLException e) {
                    // A SQLException or JSONException ends the loop. Records not reached keep a
                    // null id and are posted on a later run.
                    Log.e(TAG,e.getLocalizedMessage());
                } catch(JSONException e) {
                    Log.e(TAG,e.getLocalizedMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                if ( listener != null ) listener.onFinish();
            }
        };
        task.execute();
    }

    /**
     * Posts every exercise entry with no server id to exerciseattrain, linked to its record's
     * server id, and stores the id and order the server returns.
     */
    private static void syncExercisesAtRecord(final OperationListener listener) {
        AsyncTask<Object,Object,Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                try {
                    List<ExerciseAtRecord> exercisesAtRecordList = getHelper().getExerciseAtRecordDao().queryBuilder().where().isNull("id").query();
                    for ( ExerciseAtRecord exerciseAtRecord: exercisesAtRecordList ) {
                        JSONObject object = new JSONObject();
                        // Reloads the record so the id set by syncRecords just before is read. For
                        // a record still without one, org.json drops the null train key from the
                        // body.
                        exerciseAtRecord.getRecord().refresh();
                        object.put("exercise", exerciseAtRecord.getExercise().getId());
                        object.put("train", exerciseAtRecord.getRecord().getId());
                        if ( exerciseAtRecord.getOrder() != null) {
                            // An order of exactly 1E8 is sent as null, and org.json's put with a
                            // null value drops the key, so no order goes out for it. A null order
                            // is not sent either.
                            object.put("order", exerciseAtRecord.getOrder()==1E8?null:exerciseAtRecord.getOrder());
                        }
                        // A null comment is likewise left out of the body.
                        object.put("comment",exerciseAtRecord.getComment());
                        String request = object.toString();
                        Log.i("SYNC", request);
                        JSONObject result = ZaldaNiaAPIClient.syncPost("exerciseattrain", request);
                        if ( result != null ) {
                            try {
                                Integer id = result.getInt("id");
                                Log.i("SYNC", String.valueOf(id));
                                exerciseAtRecord.setId(id);
                                // The server's order replaces the local one. A reply without id or
                                // order throws before update, so the row is not saved and is
                                // posted again on the next run.
                                exerciseAtRecord.setOrder(result.getDouble("order"));
                                exerciseAtRecord.update();
                            } catch (JSONException e) {
                                Log.e(TAG,e.getLocalizedMessage());
                            }
                        }
                    }
                } catch (SQLException e) {
                    // A database or JSON error ends the loop, and the remaining entries wait for
                    // the next run.
                    Log.e(TAG,e.getLocalizedMessage());
                } catch (JSONException e) {
                    Log.e(TAG,e.getLocalizedMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                if ( listener != null ) listener.onFinish();
            }
        };
        task.execute();
    }


    /**
     * Posts every approach with no server id to approaches, together with the server id of its
     * exercise entry, and stores the id returned.
     */
    private static void syncApproaches(final OperationListener listener) {
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                try {
                    List<Approach> approachesList = getHelper().getApproachDao().queryBuilder().where().isNull("id").query();
                    for ( int i=0; i<approachesList.size(); i++ ) {
                        Approach approach = approachesList.get(i);
                        JSONObject object = new JSONObject();
                        // Reloads the exercise entry so the id given by syncExercisesAtRecord is
                        // read.
                        approach.getExerciseAtRecord().refresh();
                        object.put("exercise", approach.getExerciseAtRecord().getId());
                        // Null number, param and param2 go out as 0, 0 and 0.0.
                        object.put("number", approach.getNumber()!=null?approach.getNumber():0);
                        object.put("param", approach.getParam()!=null?approach.getParam():0);
                        object.put("param2", approach.getParam2()!=null?approach.getParam2():0.0);
                        String request = object.toString();
                        Log.i("SYNC", request);
                        TestFlight.log("SYNC APPROACH: " + request);
                        JSONObject result = ZaldaNiaAPIClient.syncPost("approaches", request);
                        if ( result != null ) {
                            try {
                                Integer id = result.getInt("id");
                                Log.i("SYNC", String.valueOf(id));
                                TestFlight.log("APPROACH SYNCED: " + result.toString());
                                // Once the id is stored, the approach leaves this query for later
                                // runs.
                                approach.setId(id);
                                approach.update();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (SQLException e) {
                    Log.e(TAG,e.getLocalizedMessage());
                } catch(JSONException e) {
                    Log.e(TAG,e.getLocalizedMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                if ( listener != null ) listener.onFinish();
            }
        };
        task.execute();
    }

    /**
     * Posts new local rows in parent-to-child order: records, then exercise entries, then
     * approaches, since each child is sent with its parent's server id. Each step starts only
     * after the previous one's onFinish.
     */
    public static void syncData(final OperationListener listener) {
        if ( listener != null ) {
            listener.onProgress(0,"Синхронизация записей календаря");
        }
        syncRecords(new OperationListener() {
            @Override
            public void onFinish() {
                if ( listener != null ) {
                    listener.onProgress(0,"Синхронизация упражнений");
                }
                syncExercisesAtRecord(new OperationListener() {
                    @Override
                    public void onFinish() {
                        if ( listener != null ) {
                            listener.onProgress(0,"Синхронизация подходов");
                        }
                        // The caller's listener is passed on, so its onFinish marks the end of the
                        // chain.
                        syncApproaches(listener);
                    }

                    @Override
                    public void onProgress(int percent, String status) {
                        if ( listener != null ) listener.onProgress(percent, status);
                    }

                    // None of the three steps calls onFailure, so these forwards never fire, and
                    // the chain always ends in onFinish.
                    @Override
                    public void onFailure(Throwable e) {
                        if ( listener != null ) listener.onFailure(e);
                    }
                });
            }

            @Override
            public void onProgress(int percent, String status) {
                if ( listener != null ) listener.onProgress(percent, status);
            }

            @Override
            public void onFailure(Throwable e) {
                if ( listener != null ) listener.onFailure(e);
            }
        });
    }

    /**
     * Sends the start_time and finish_time, in seconds, of every record whose is_updated flag is
     * false, by PUT to trains. Only a successful reply sets the flag, so a failed request is tried
     * again on a later run.
     */
    private static void updateRecords(final OperationListener listener) {
        AsyncTask<Object,Object,Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                try {
                    List<Record> recordsList = getHelper().getRecordDao().queryForEq("is_updated", false);
                    for ( final Record record: recordsList ) {
                        JSONObject object = new JSONObject();
                        object.put("id", record.getId());
                        object.put("start_time", record.getStartTime()/1000);
                        object.put("finish_time", record.getFinishTime()/1000);
                        String request = object.toString();
                        Log.i("UPDATE", request);
                        // The PUT is asynchronous: the loop does not wait, and onSuccess updates
                        // the row whenever the reply comes.
                        ZaldaNiaAPIClient.put("trains", request, new JsonHttpResponseHandler(){

                            @Override
                            public void onSuccess(JSONObject response) {
                                record.setUpdated(true);
                                record.update();
                                Log.i(TAG,"RECORD UPDATED " + record.getId());
                            }

                            @Override
                            public void onFailure(Throwable e, JSONObject errorResponse) {
                                if ( e.getLocalizedMessage()!=null ) Log.e(TAG,e.getLocalizedMessage());
                                Log.e(TAG, String.valueOf(e.getCause()));
                            }

                            @Override
                            public void onFailure(Throwable e, String errorResponse) {
                                Log.e(TAG,e.getLocalizedMessage() + errorResponse);
                                Log.e(TAG, String.valueOf(e.getCause()));
                            }
                        }
                        );
                    }
                } catch (SQLException e) {
                    Log.e(TAG,e.getLocalizedMessage());
                } catch(JSONException e) {
                    Log.e(TAG,e.getLocalizedMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Fires once all PUTs have been sent, not answered.
                if ( listener != null ) listener.onFinish();
            }
        };
        task.execute();
    }

    /**
     * PUTs every approach whose is_updated flag is false, with its exercise entry's server id.
     * Approaches whose entry has no server id yet are skipped and stay flagged for a later run.
     */
    private static void updateApproaches(final OperationListener listener) {
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                try {
                    List<Approach> approachesList = getHelper().getApproachDao().queryForEq("is_updated", false);
                    for ( final Approach approach: approachesList ) {
                        // Reloads the approach, and with it the link to its exercise entry, before
                        // the id check.
                        approach.refresh();
                        if ( approach.getExerciseAtRecord().getId() != null ) {
                            JSONObject object = new JSONObject();
                            object.put("id", approach.getId());
                            object.put("number", approach.getNumber()!=null?approach.getNumber():0);
                            object.put("param", approach.getParam()!=null?approach.getParam():0);
                            object.put("param2", approach.getParam2()!=null?approach.getParam2():0.0);
                            object.put("exercise", approach.getExerciseAtRecord().getId());
                            String request = object.toString();
                            TestFlight.log("UPDATE APPROACH: " + request);
                            Log.i(TAG, "UPDATE APPROACH: " + request);
                            ZaldaNiaAPIClient.put("approaches", request, new JsonHttpResponseHandler(){

                                @Override
                                public void onSuccess(JSONObject response) {
                                    // Only a successful reply clears the flag, so a failed request
                                    // is retried on the next run.
                                    approach.setUpdated(true);
                                    approach.update();
                                    Log.i("APPROACH UPDATED: ", String.valueOf(approach.getId()));
                                    TestFlight.log("APPROACH UPDATED: " + approach.getId());
                                }

                                @Override
                                public void onFailure(Throwable e, JSONObject errorResponse) {
                                    Log.e(TAG,e.getLocalizedMessage() + " \n" + String.valueOf(e.getCause()));
                                }

                                @Override
                                public void onFailure(Throwable e, String errorResponse) {
                                    Log.e(TAG,e.getLocalizedMessage() + errorResponse);
                                }
                            }
                            );
                        }
                    }
                } catch (SQLException e) {
                    Log.e(TAG,e.getLocalizedMessage());
                } catch(JSONException e) {
                    Log.e(TAG,e.getLocalizedMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                if ( listener != null ) listener.onFinish();
            }
        };
        task.execute();
    }

    /**
     * PUTs every exercise entry whose is_updated flag is false, with its order, comment, exercise
     * id and the record's server id. An entry or record with no server id is skipped and stays
     * flagged.
     */
    private static void updateExercisesAtRecord(final OperationListener listener) {
        AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... objects) {
                try {
                    List<ExerciseAtRecord> exerciseAtRecordList = getHelper().getExerciseAtRecordDao().queryForEq("is_updated", false);
                    for ( final ExerciseAtRecord exerciseAtRecord: exerciseAtRecordList ) {
                        // Reloads the record, which is not auto-refreshed, so its server id is known.
                        exerciseAtRecord.getRecord().refresh();
                        if ( exerciseAtRecord.getId() != null && exerciseAtRecord.getRecord().getId() != null) {
                            JSONObject object = new JSONObject();
                            object.put("id", exerciseAtRecord.getId());
                            // A null order or comment is left out of the body.
                            if ( exerciseAtRecord.getOrder() != null)
                                object.put("order", exerciseAtRecord.getOrder());
                            if ( exerciseAtRecord.getComment() != null)
                                object.put("comment", exerciseAtRecord.getComment());
                            object.put("exercise", exerciseAtRecord.getExercise().getId());
                            object.put("train", exerciseAtRecord.getRecord().getId());
                            String request = object.toString();
                            Log.i(TAG, "UPDATE EXERCISE AT RECORD: " + request);
                            ZaldaNiaAPIClient.put("exerciseattrain", request, new JsonHttpResponseHandler(){

                                @Override
                                public void onSuccess(JSONObject response) {
                                    // Only a successful reply marks the entry as matching the
                                    // server.
                                    exerciseAtRecord.setUpdated(true);
                                    exerciseAtRecord.update();
                                    Log.i("EXERCISE AT RECORD UPDATED: ", String.valueOf(exerciseAtRecord.getId()));
                                }

                                @Override
                                public void onFailure(Throwable e, JSONObject errorResponse) {
                                    Log.e(TAG,e.getLocalizedMessage() + " \n" + String.valueOf(e.getCause()));
                                }

                                @Override
                                public void onFailure(Throwable e, String errorResponse) {
                                    Log.e(TAG,e.getLocalizedMessage() + errorResponse);
                                }
                            }
                            );
                        }
                    }
                } catch (SQLException e) {
                    Log.e(TAG,e.getLocalizedMessage());
                } catch(JSONException e) {
                    Log.e(TAG,e.getLocalizedMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                if ( listener != null ) listener.onFinish();
            }
        };
        task.execute();
    }

    /**
     * Pushes local edits in the order records, exercise entries, approaches, each step starting on
     * the previous one's onFinish. None of the steps calls onFailure, so the chain ends in the
     * caller's onFinish when there is one.
     */
    public static void updateData(final OperationListener listener) {
        if ( listener != null ) {
            listener.onProgress(0,"Синхронизация тренировок");
        }
        updateRecords(new OperationListener() {
            @Override
            public void onFinish() {
                if ( listener != null ) {
                    listener.onProgress(0,"Синхронизация упражений из тренировок");
                }
                updateExercisesAtRecord(new OperationListener() {
                    @Override
                    public void onFinish() {
                        if ( listener != null ) {
                            listener.onProgress(0,"Синхронизация подходов");
                        }
                        // The caller's listener goes to the last step, so its onFinish closes the
                        // chain.
                        updateApproaches(listener);
                    }

                    @Override
                    public void onProgress(int percent, String status) {
                        if ( listener != null ) listener.onProgress(percent, status);
                    }

                    @Override
                    public void onFailure(Throwable e) {
                    }
                });
            }

            @Override
            public void onProgress(int percent, String status) {
                if ( listener != null ) listener.onProgress(percent, status);
            }

            @Override
            public void onFailure(Throwable e) {
                if ( listener != null ) listener.onFailure(e);
            }
        });
    }

    /**
     * For each given exercise entry, copies the approaches of the latest other entry of the same
     * exercise whose record has started by now, replacing the entry's own approaches, and then
     * posts the new ones. An entry with no such source, or whose source has no approaches, keeps
     * its own. The listener must be non-null.
     */
    public static void replaceApproachesAtExercise(final ArrayList<ExerciseAtRecord> exercisesAtRecord, final OperationListener listener) {
        final AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                for ( ExerciseAtRecord currentExerciseAtRecord: exercisesAtRecord ) {
                    try {
                        // Gets all stored entries of the same exercise, across every record.
                        List<ExerciseAtRecord> list = helper.getExerciseAtRecordDao().queryForEq("exercise_id", currentExerciseAtRecord.getExercise().getId());

                        List<ExerciseAtRecord> for_delete = new ArrayList<ExerciseAtRecord>();
                        Date today = new Date();
                        for (ExerciseAtRecord exerciseAtRecord : list) {
                            exerciseAtRecord.getRecord().refresh();
                            // Kept only if the record started at or before now; an unset start
                            // (null or 0) or a future start drops the entry, and so does the
                            // entry being filled, which is never its own source.
                            if ( exerciseAtRecord.getInnerId().equals(currentExerciseAtRecord.getInnerId()) || exerciseAtRecord.getRecord().getStartTime() == null || exerciseAtRecord.getRecord().getStartTime() == 0 || exerciseAtRecord.getRecord().getStartTime() > today.getTime() )
                                for_delete.add(exerciseAtRecord);
                        }
                        list.removeAll(for_delete);
                        // Sorts newest start first, by comparing the second argument with the
                        // first. Example: start times 100, 300 and 200 sort to 300, 200, 100, so
                        // get(0) is the entry from the latest record. The filter above removed
                        // null start times, so compareTo never meets a null.
                        Collections.sort(list, new Comparator<ExerciseAtRecord>() {
                            @Override
                            public int compare(ExerciseAtRecord exerciseAtRecord, ExerciseAtRecord exerciseAtRecord2) {
                                return exerciseAtRecord2.getRecord().getStartTime().compareTo(exerciseAtRecord.getRecord().getStartTime());
                            }
                        });
                        for (ExerciseAtRecord exerciseAtRecord: list) {
                            Log.i(TAG,String.valueOf(exerciseAtRecord.getRecord().getStartTime()));
                        }

                        ArrayList<Approach> approaches = null;

                        if ( list.size()>0 ) {
                            // The approaches are copied into a new list before anything is
                            // deleted; the source is always another entry than the one filled.
                            approaches = new ArrayList(list.get(0).getApproaches());
                        }
                          if ( approaches!=null && approaches.size() > 0 ) {

                            // Approaches the server knows about are queued for deletion there
                            // through trashEntity, which also tries to send them at once. Every
                            // old approach is then deleted locally.
                            for (Approach oldApproach : currentExerciseAtRecord.getApproaches()) {
                                if (oldApproach.getId() != null)
                                    ZaldaNiaDAO.trashEntity("approaches", oldApproach.getId());
                                oldApproach.delete();
                            }

                            for (Approach newApproach : approaches) {
                                // The copies get no id, so syncData posts them as new. The updated
                                // flag keeps updateApproaches from sending them as well.
                                Approach approach = new Approach();
                                approach.setParam(newApproach.getParam());
                                approach.setParam2(newApproach.getParam2());
                                approach.setNumber(newApproach.getNumber());
                                approach.setRestTime(newApproach.getRestTime());
                                approach.setUpdated(true);
                                approach.setExerciseAtRecord(currentExerciseAtRecord);
                                approach.create();
                            }


                            // Reloads the entry's collection so it lists the new approaches
                            // instead of the deleted ones.
                            currentExerciseAtRecord.getApproaches().refreshCollection();
                        }

                    } catch (SQLException e) {
                        // A failure with one entry is logged, and the next entry still runs.
                        e.printStackTrace();
                    }
                }
                // Posts the copies with no listener. syncData starts its own tasks and is not
                // waited for, so the listener's onFinish may come before the posts are done.
                syncData();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                listener.onFinish();
            }
        };
        asyncTask.execute();
    }

    /**
     * Applies the same copy to every exercise entry of record. Here the entry being filled is not
     * excluded from the candidates. When its own record is the latest one started, its own
     * approaches are the source, and they come back as new rows posted by syncData.
     */
    public static void replaceApproaches(final Record record, final OperationListener listener) {
        final AsyncTask asyncTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                for ( ExerciseAtRecord currentExerciseAtRecord: record.getExercisesAtTrain() ) {
                    try {
                        List<ExerciseAtRecord> list = helper.getExerciseAtRecordDao().queryForEq("exercise_id", currentExerciseAtRecord.getExercise().getId());

                        List<ExerciseAtRecord> for_delete = new ArrayList<ExerciseAtRecord>();
                        Date today = new Date();
                        for (ExerciseAtRecord exerciseAtRecord : list) {
                            exerciseAtRecord.getRecord().refresh();
                            // The filter keeps only entries whose record has a non-zero start at
                            // or before now, and those are then sorted newest first.
                            if ( exerciseAtRecord.getRecord().getStartTime() == null || exerciseAtRecord.getRecord().getStartTime() == 0 || exerciseAtRecord.getRecord().getStartTime() > today.getTime() )
                                for_delete.add(exerciseAtRecord);
                        }
                        list.removeAll(for_delete);
                        Collections.sort(list, new Comparator<ExerciseAtRecord>() {
                            @Override
                            public int compare(ExerciseAtRecord exerciseAtRecord, ExerciseAtRecord exerciseAtRecord2) {
                                return exerciseAtRecord2.getRecord().getStartTime().compareTo(exerciseAtRecord.getRecord().getStartTime());
                            }
                        });
                        for (ExerciseAtRecord exerciseAtRecord: list) {
                            Log.i(TAG,String.valueOf(exerciseAtRecord.getRecord().getStartTime()));
                        }

                        ArrayList<Approach> approaches = null;

                        if ( list.size()>0 ) {
                                // Copied before the entry's approaches are deleted, which matters
                                // when the source is the entry itself.
                                approaches = new ArrayList(list.get(0).getApproaches());
                            }
                         if ( approaches!=null && approaches.size() > 0 ) {

                            for (Approach oldApproach : currentExerciseAtRecord.getApproaches()) {
                                if (oldApproach.getId() != null)
                                    ZaldaNiaDAO.trashEntity("approaches", oldApproach.getId());
                                oldApproach.delete();
                            }

                            for (Approach newApproach : approaches) {
                                Approach approach = new Approach();
                                approach.setParam(newApproach.getParam());
                                approach.setParam2(newApproach.getParam2());
                                approach.setNumber(newApproach.getNumber());
                                approach.setRestTime(newApproach.getRestTime());
                                approach.setUpdated(true);
                                approach.setExerciseAtRecord(currentExerciseAtRecord);
                                approach.create();
                            }




                            currentExerciseAtRecord.getApproaches().refreshCollection();
                        }

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // Posts the new approaches without waiting, as in replaceApproachesAtExercise.
                syncData();
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                listener.onFinish();
            }
        };
        asyncTask.execute();
    }

    // TODO подумать о том, что лучше — обновить, т.к. другой клиент ввёл данные, которые я не синхронизировал
    // TODO или синхронизировать свои данные
    public static void updateData() {
        // Runs the update chain with no listener. Every callback in that chain checks for null.
        updateData(null);
    }

    public static void syncData() {
        // Runs the post chain with no listener. Each step checks for null before reporting.
        syncData(null);
    }
    /**
     * Both getters return the shared caches themselves, not copies. Callers see each rebuild by
     * fetchExercises or fetchDictionaries, and any change a caller makes is seen by the fetch
     * methods.
     */
    public static SparseArray<Exercise> getExerciseCache() { return exe; }
    public static SparseArray<DictValue> getDictCache() {return dictValues; }
}
