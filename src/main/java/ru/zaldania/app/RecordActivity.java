/*
 * Shows one training record, looked up by the int "id" in the intent's "data" bundle, as a
 * drag-sortable list of its exercise entries under a summary header. From this screen the user can
 * start, finish or delete the record, and add, remove or reorder its entries. The inner
 * ExerciseAtRecordAdapter holds an ArrayList snapshot of the record's exercise collection. After a
 * drag, a delete, an add or a resume, that collection is reloaded and passed back through
 * setRecord, whose notifyDataSetChanged also makes the observer registered in onCreate rebuild the
 * header. Starting stores the start time, sometimes after ZaldaNiaDAO.replaceApproaches fills
 * approaches, and opens the first exercise; a later press stores the finish time, syncs and may
 * offer sharing.
 */
package ru.zaldania.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.dao.CloseableIterator;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import ru.zaldania.R;
import ru.zaldania.component.ShareDialogView;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Exercise;
import ru.zaldania.dataset.entities.ExerciseAtRecord;
import ru.zaldania.dataset.entities.Property;
import ru.zaldania.dataset.entities.Record;
import ru.zaldania.network.ZaldaNiaAPIClient;
import ru.zaldania.social.ShareActivity;
import ru.zaldania.utils.ArrayUtils;
import ru.zaldania.utils.DateUtils;
import ru.zaldania.utils.Lexical;

public class RecordActivity extends SherlockActivity {
    private static final String TAG = "RecordActivity";

    /**
     * Owns the list's data; its exercises list is indexed by adapter position, which is the
     * ListView position minus one because of the header.
     */
    private ExerciseAtRecordAdapter adapter = null;
    /**
     * Record summary row used as the list header; the data set observer rewrites its texts and
     * indicator on every adapter change.
     */
    private RelativeLayout header = null;
    /**
     * Shared by every listener below and by the adapter, which gets this same instance back
     * through setRecord.
     */
    private Record record = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        ActionBar ab = getSupportActionBar();
        ab.setIcon(android.R.color.transparent);
        ab.setDisplayHomeAsUpEnabled(true);

        Integer id = null;
        // A missing "id" key gives 0; a missing "data" bundle throws the caught
        // NullPointerException and leaves id null.
        try {
            id = getIntent().getBundleExtra("data").getInt("id", 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            record = ZaldaNiaDAO.getHelper().getRecordDao().queryForId(id);
            // refresh reloads the record's fields from the database so the start and finish times
            // read below are current.
            if (this.record != null)
                this.record.refresh();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        final DragSortListView listView = (DragSortListView) findViewById(R.id.list);

        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The header reuses the records_list_item layout and is filled only by the observer, so it
        // stays blank until the first notifyDataSetChanged; onResume's setRecord call right after
        // onCreate gives the first fill.
        header = (RelativeLayout) inflater.inflate(R.layout.records_list_item, null);

        // Not selectable, so taps on it are ignored, but it still takes ListView position 0 and
        // shifts every exercise row down by one.
        listView.addHeaderView(header, null, false);

        adapter = new ExerciseAtRecordAdapter(record);
        // Registered before setAdapter; onChanged runs on each notifyDataSetChanged, which only
        // setRecord triggers in this class.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onInvalidated() {
                super.onInvalidated();
            }

            @Override
            public void onChanged() {
                super.onChanged();

                // Values from properties whose dictionary id is 5 are collected once each and
                // comma-joined; for example values A, B, A give "A, B", because muscles_count adds
                // the separator only before the second and later new values.
                StringBuffer muscles_buffer = new StringBuffer();
                ArrayList<String> muscles = new ArrayList<String>();
                int muscles_count = 0;

                // The iterator holds a database cursor, so it and each inner property iterator are
                // closed after their loops.
                CloseableIterator<ExerciseAtRecord> iterator = record.getExercisesAtTrain().closeableIterator();

                while (iterator.hasNext()) {
                    ExerciseAtRecord exerciseAtRecord = iterator.next();
                    Exercise exercise = exerciseAtRecord.getExercise();

                    try {
                        // Loads the exercise's own fields so its property collection can be
                        // walked.
                        exercise.refresh();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    Property property;
                    CloseableIterator<Property> propertyIterator = exercise.getProperties().closeableIterator();
                    while (propertyIterator.hasNext()) {
                        property = propertyIterator.next();

                        if (property.getDictvalue().getDictionary().getId() == 5) {
                            if (!muscles.contains(property.getDictvalue().getValue())) {
                                if (muscles_count > 0)
                                    muscles_buffer.append(", ");

                                muscles.add(property.getDictvalue().getValue());

                                muscles_buffer.append(property.getDictvalue().getValue());

                                muscles_count++;
                            }
                        }
                    }

                    try {
                        propertyIterator.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    iterator.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                ((TextView) header.findViewById(R.id.exercise_count)).setText(String.valueOf(record.getExercisesAtTrain().size()));
                ((TextView) header.findViewById(R.id.name)).setText(record.getName());
                ((TextView) header.findViewById(R.id.muscles)).setText(muscles_buffer.toString());
                ((TextView) header.findViewById(R.id.exercises_label)).setText(Lexical.declOfNum(record.getExercisesAtTrain().size(), getResources().getStringArray(R.array.exercises_numbers)));

                // A finished record (finish time above 0) is green whatever its date; an
                // unfinished one is red when DateUtils.isBeforeDay says its start date is before
                // today, and blue otherwise.
                if (DateUtils.isBeforeDay(record.getStartDate(), new Date())) {
                    if (record.getFinishTime() > 0) {
                        header.findViewById(R.id.indicator).setBackgroundResource(R.drawable.calendar_cell_green_background);
                    } else {
                        header.findViewById(R.id.indicator).setBackgroundResource(R.drawable.calendar_cell_red_background);
                    }
                } else {
                    if (record.getFinishTime() > 0) {
                        header.findViewById(R.id.indicator).setBackgroundResource(R.drawable.calendar_cell_green_background);
                    } else {
                        header.findViewById(R.id.indicator).setBackgroundResource(R.drawable.calendar_cell_blue_background);
                    }
                }

                // setBackgroundResource can replace a view's padding with the drawable's own, so
                // the padding is set after the background.
                header.findViewById(R.id.indicator).setPadding(15, 15, 15, 15);

                header.setBackgroundResource(R.drawable.record_header_background);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                Log.i(TAG, String.valueOf(i));

                Intent intent = new Intent(RecordActivity.this, ExerciseActivity.class);

                Bundle data = new Bundle();
                // Subtracting one undoes the header offset, so tapping the first exercise
                // (position 1) opens index 0; ExerciseActivity gets the entry's and the record's
                // inner ids in its "data" bundle.
                data.putInt("id", adapter.getExercises().get(i - 1).getInnerId().intValue());
                data.putInt("record_id", adapter.getRecord().getInnerId().intValue());

                intent.putExtra("data", data);

                startActivity(intent);

            }
        });
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);

        // The controller only sorts, starting a drag on long press with a transparent floating
        // row, and it must be both the float view manager and the touch listener for dragging to
        // work.
        DragSortController controller = new DragSortController(listView);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
        controller.setBackgroundColor(Color.argb(0, 0, 0, 0));
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);
        listView.setDropListener(new DragSortListView.DropListener() {

            // The moved item gets an order value between the orders of its new neighbours
            @Override
            public void drop(int from, int to) {

                // Moving up: the code treats from and to as indexes into adapter.getExercises().
                // The item now at to will sit below the moved one, and the item at to - 1 will sit
                // above it.
                if (from > to) {
                    Log.i(TAG, String.valueOf(from) + " - " + String.valueOf(to));

                    ExerciseAtRecord current = adapter.getExercises().get(from);

                    try {
                        // The entry is reloaded and any null order is replaced and saved first, so
                        // the neighbour arithmetic below works on numbers.
                        current.refresh();

                        if (current.getOrder() == null) {
                            if (current.getId() != null)
                                current.setOrder((double) current.getId());
                            else
                                current.setOrder(current.getInnerId() * 1.0);

                            current.update();
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    Log.i(TAG, "OLD ORDER: " + current.getOrder());

                    // Since to is below from and from is at most count - 1, to is at most count -
                    // 2 in this branch, so after is always set here; before is null only when
                    // dropping at the top.
                    ExerciseAtRecord before = (to == 0) ? null : adapter.getExercises().get(to - 1);
                    ExerciseAtRecord after = (to == adapter.getCount() - 1) ? null : adapter.getExercises().get(to);

                    if (after != null) {
                        try {
                            after.refresh();

                            if (after.getOrder() == null) {
                                if (after.getId() != null)
                                    after.setOrder((double) after.getId());
                                else
                                    after.setOrder(after.getInnerId() * 1.0);

                                after.update();
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }

                    if (before != null) {
                        try {
                            before.refresh();

                            if (before.getOrder() == null) {
                                if (before.getId() != null)
                                    before.setOrder((double) before.getId());
                                else
                                    before.setOrder(before.getInnerId() * 1.0);

                                before.update();
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }

                    // Kept only if neither neighbour exists; every other case below overwrites it.
                    Double newOrder = (current.getOrder() == null) ? current.getId() : current.getOrder();

                    if (after != null) {
                        if (before != null) {
                            Log.i(TAG, "Before: " + before.getOrder() + " - " + "After: " + after.getOrder());
                            // Example: orders 1, 2, 3, 4 and a move from index 3 to index 1 give
                            // before 1 and after 2, so the new order is 1.5 and the item sorts
                            // between them.
                            newOrder = (after.getOrder() + before.getOrder()) / 2;
                        } else {
                            Log.i(TAG, "After: " + after.getOrder());
                            // Dropped at the top: one below the first item's order, so orders 1,
                            // 2, 3 with a move to index 0 give 0.
                            newOrder = after.getOrder() - 1;
                        }
                    } else {
                        if (before != null) {
                            Log.i(TAG, "Before: " + before.getOrder());
                            newOrder = before.getOrder() + 1;
                        }
                    }

                    current.setOrder(newOrder);
                    current.update();

                    Log.i(TAG, "NEW ORDER: " + current.getOrder());

                    try {
                        // The collection is reloaded from the database, and setRecord then
                        // rebuilds the adapter's snapshot from it and redraws both the rows and
                        // the header.
                        record.getExercisesAtTrain().refreshCollection();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    adapter.setRecord(record);
                } else {
                    // Moving down: once the moved item leaves its slot, the item at to shifts up
                    // to sit above it, and the item at to + 1 sits below it.
                    Log.i(TAG, String.valueOf(from) + " - " + String.valueOf(to));

                    ExerciseAtRecord current = adapter.getExercises().get(from);

                    Log.i(TAG, "OLD ORDER: " + current.getOrder());

                    ExerciseAtRecord before = (to == 0) ? null : adapter.getExercises().get(to);
                    // A drop on the last index leaves after null, so the new order is one above
                    // the last item's order.
                    ExerciseAtRecord after = (to == adapter.getCount() - 1) ? null : adapter.getExercises().get(to + 1);

                    // Null orders get the same replacement as in the upward branch.
                    for (ExerciseAtRecord entry : new ExerciseAtRecord[]{current, before, after}) {
                        if (entry != null && entry.getOrder() == null) {
                            entry.setOrder(entry.getId() != null ? (double) entry.getId() : entry.getInnerId() * 1.0);
                            entry.update();
                        }
                    }

                    Double newOrder = current.getOrder();

                    if (after != null) {
                        if (before != null) {
                            Log.i(TAG, "Before: " + before.getOrder() + " - " + "After: " + after.getOrder());
                            // Example: orders 1, 2, 3, 4 and a move from index 0 to index 2 give
                            // before 3 and after 4, so the new order is 3.5.
                            newOrder = (after.getOrder() + before.getOrder()) / 2;
                        } else {
                            Log.i(TAG, "After: " + after.getOrder());
                            newOrder = after.getOrder() - 1;
                        }
                    } else {
                        if (before != null) {
                            Log.i(TAG, "Before: " + before.getOrder());
                            newOrder = before.getOrder() + 1;
                        }
                    }

                    current.setOrder(newOrder);
                    current.update();

                    Log.i(TAG, "NEW ORDER: " + current.getOrder());

                    try {
                        record.getExercisesAtTrain().refreshCollection();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    adapter.setRecord(record);
                }

                // Runs after either branch, once the new order is saved locally.
                ZaldaNiaDAO.updateData();
            }
        });

        // A record started earlier opens with the button already in its finish state; onResume
        // repeats this check.
        if (record.getStartTime() > 0) {
            findViewById(R.id.activate_train_button).setBackgroundResource(R.drawable.light_button_background);
            ((TextView) findViewById(R.id.activate_train_button)).setText(R.string.record_activity_finish_train_button);
            findViewById(R.id.activate_train_button).setPadding(35, 0, 0, 0);
        }

        findViewById(R.id.activate_train_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button serves both steps: with no start time it starts the record, and
                // afterwards it finishes it.
                if (record.getStartTime() > 0) {
                    // Finishing needs at least one exercise; with none, only a toast is shown and
                    // nothing is saved.
                    if (adapter.getExercises().size() > 0) {
                        // The finish time is stored and every entry is saved before
                        // ZaldaNiaDAO.syncData runs. Its listener calls updateData on finish and
                        // ignores progress and failure.
                        record.setFinishTime(new Date().getTime());
                        record.update();
                        for (ExerciseAtRecord exerciseAtRecord : adapter.getExercises())
                            exerciseAtRecord.update();

                        ZaldaNiaDAO.syncData(new ZaldaNiaDAO.OperationListener() {
                            @Override
                            public void onFinish() {
                                ZaldaNiaDAO.updateData();
                            }

                            @Override
                            public void onProgress(int percent, String message) {
                            }

                            @Override
                            public void onFailure(Throwable e) {
                            }
                        });

                        // Both share dialog buttons close the screen. When the API is unreachable
                        // the screen stays open, and the next onResume closes it because the
                        // finish time is now set.
                        if (ZaldaNiaAPIClient.isReachable())
                            showShareDialog();
                    } else
                        Toast.makeText(RecordActivity.this, "Нет упражнений", Toast.LENGTH_SHORT).show();
                } else {
                    // The button switches to its finish look at once, before any approach fill
                    // below has finished.
                    findViewById(R.id.activate_train_button).setBackgroundResource(R.drawable.light_button_background);
                    ((TextView) findViewById(R.id.activate_train_button)).setText(R.string.record_activity_finish_train_button);
                    findViewById(R.id.activate_train_button).setPadding(35, 0, 0, 0);

                    SharedPreferences settings = getSharedPreferences("zaldania", Context.MODE_PRIVATE);

                    boolean need = false;

                    // Approaches are auto-filled when the user's profile has exercise history
                    // switched on or the "exercise_history" preference is true. The null checks
                    // keep a missing profile or an unset Boolean from being unboxed.
                    if ((ZaldaNiaDAO.getCurrentUser().getProfile() != null && ZaldaNiaDAO.getCurrentUser().getProfile().getExerciseHistory() != null && ZaldaNiaDAO.getCurrentUser().getProfile().getExerciseHistory()) || settings.getBoolean("exercise_history", false))
                        need = true;

                    if (need) {
                        final ProgressDialog pd;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                            pd = new ProgressDialog(RecordActivity.this, AlertDialog.THEME_HOLO_DARK);
                        else
                            pd = new ProgressDialog(RecordActivity.this);

                        pd.setMessage("Автоподбор подходов");
                        pd.setIndeterminate(true);
                        pd.setCancelable(false);
                        // The dialog can't be cancelled, so it blocks the screen until the
                        // listener dismisses it.
                        pd.show();

                        // The start time is stored only in onFinish, after
                        // ZaldaNiaDAO.replaceApproaches reports back for this record.
                        ZaldaNiaDAO.replaceApproaches(record, new ZaldaNiaDAO.OperationListener() {
                            @Override
                            public void onFinish() {
                                pd.dismiss();

                                record.setStartTime(new Date().getTime());
                                record.update();

                                ZaldaNiaDAO.updateData();

                                // The first exercise is opened when the list holds at least one
                                // entry.
                                if (adapter.getCount() > 0) {
                                    Intent intent = new Intent(RecordActivity.this, ExerciseActivity.class);

                                    Bundle data = new Bundle();
                                    data.putInt("id", adapter.getExercises().get(0).getInnerId());
                                    data.putInt("record_id", adapter.getRecord().getInnerId());

                                    intent.putExtra("data", data);

                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onProgress(int percent, String message) {
                            }

                            // A failure ends as a finish does: the dialog closes and the start is saved.
                            @Override
                            public void onFailure(Throwable e) {
                                onFinish();
                            }
                        });
                    } else {
                        // Without auto-fill, the record is started and the first exercise opened
                        // straight away, with the same steps as in onFinish above.
                        record.setStartTime(new Date().getTime());
                        record.update();

                        ZaldaNiaDAO.updateData();

                        if (adapter.getCount() > 0) {
                            Intent intent = new Intent(RecordActivity.this, ExerciseActivity.class);

                            Bundle data = new Bundle();
                            data.putInt("id", adapter.getExercises().get(0).getInnerId());
                            data.putInt("record_id", adapter.getRecord().getInnerId());

                            intent.putExtra("data", data);

                            startActivity(intent);
                        }
                    }
                }
            }
        });

        findViewById(R.id.delete_train_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deleting the whole record asks for confirmation; the negative button does
                // nothing, and the dialog's default behaviour closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(RecordActivity.this);

                builder
                        .setTitle("Удаление")
                        .setMessage("Действительно хотите удалить тренировку?")
                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The server id is passed to ZaldaNiaDAO.trashEntity before the
                                // local row is deleted, then the screen closes.
                                ZaldaNiaDAO.trashEntity("trains", record.getId());

                                try {
                                    // An SQLException here is only printed, and the screen still
                                    // closes.
                                    record.delete();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                finish();
                            }
                        })
                        .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * The dialog can't be cancelled and either button ends this activity. The positive button
     * first starts ShareActivity with the record's inner id under "record" and the providers
     * chosen in the ShareDialogView under "share_providers".
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showShareDialog() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AlertDialog.Builder builder;

        // The dark Holo theme constant exists only from Honeycomb, so older systems get the
        // default builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
        else
            builder = new AlertDialog.Builder(this);

        final ShareDialogView shareDialog = (ShareDialogView) inflater.inflate(R.layout.share_dialog, null);

        builder
                .setTitle("Рассказать друзьям")
                .setView(shareDialog)
                .setCancelable(false)
                .setNegativeButton("Нет, не надо", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setPositiveButton("Рассказать", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(RecordActivity.this, ShareActivity.class);
                        intent.putExtra("record", record.getInnerId().intValue());
                        intent.putExtra("share_providers", shareDialog.getProviders());
                        startActivity(intent);

                        finish();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Backs the drag-sort list; the header is added to the ListView, not to this adapter, so all
     * indexes here are exercise indexes.
     */
    class ExerciseAtRecordAdapter extends BaseAdapter {
        private Record record = null;
        private ArrayList<ExerciseAtRecord> exercises = null;

        /**
         * The record must be non-null, since its collection is copied into a new ArrayList at
         * construction.
         */
        public ExerciseAtRecordAdapter(Record record) {
            this.record = record;
            this.exercises = new ArrayList<ExerciseAtRecord>(this.record.getExercisesAtTrain());
        }

        Record getRecord() {
            return this.record;
        }

        /**
         * Reloads the collection, takes a new snapshot and notifies observers; the notification is
         * what rebuilds the header in the observer from onCreate.
         */
        void setRecord(Record newRecord) {
            this.record = newRecord;
            try {
                this.record.getExercisesAtTrain().refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            this.exercises = new ArrayList<ExerciseAtRecord>(this.record.getExercisesAtTrain());
            notifyDataSetChanged();
        }

        /**
         * Returns the live snapshot, not a copy; the click, drag and start handlers index into it
         * directly.
         */
        ArrayList<ExerciseAtRecord> getExercises() {
            return this.exercises;
        }

        @Override
        public int getCount() {
            return this.exercises.size();
        }

        @Override
        public Object getItem(int i) {
            // The header is outside this adapter, so position 0 is the first exercise.
            return this.exercises.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Rows that have no server id yet all report 0.
            return (this.exercises.get(i).getId() != null) ? this.exercises.get(i).getId() : 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            RelativeLayout cell;
            // A recycled row is reused as it is; every field and the delete listener are set again
            // below, so no old values carry over.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cell = (RelativeLayout) inflater.inflate(R.layout.exercise_at_record_item, null);
            } else {
                cell = (RelativeLayout) view;
            }

            final ExerciseAtRecord exerciseAtRecord = this.exercises.get(i);

            try {
                // Reloads the exercise so its name and property collection are current for this
                // row.
                exerciseAtRecord.getExercise().refresh();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            StringBuffer muscles_buffer = new StringBuffer(),
                    equipment_buffer = new StringBuffer();
            ArrayList<String> muscles = new ArrayList<String>(),
                    equipment = new ArrayList<String>();
            int muscles_count = 0,
                    equipment_count = 0;

            Property property;
            CloseableIterator<Property> propertyIterator = exerciseAtRecord.getExercise().getProperties().closeableIterator();
            while (propertyIterator.hasNext()) {
                property = propertyIterator.next();

                // Dictionary id 5 fills the muscles text and dictionary id 2 the equipment text. A
                // property's value is added to each group at most once, comma-joined, so values X,
                // Y, X give "X, Y".
                if (property.getDictvalue().getDictionary().getId() == 5) {
                    if (!muscles.contains(property.getDictvalue().getValue())) {
                        if (muscles_count > 0)
                            muscles_buffer.append(", ");

                        muscles.add(property.getDictvalue().getValue());
                        muscles_buffer.append(property.getDictvalue().getValue());
                        muscles_count++;
                    }
                }

                if (property.getDictvalue().getDictionary().getId() == 2) {
                    if (!equipment.contains(property.getDictvalue().getValue())) {
                        if (equipment_count > 0)
                            equipment_buffer.append(", ");

                        equipment.add(property.getDictvalue().getValue());
                        equipment_buffer.append(property.getDictvalue().getValue());
                        equipment_count++;
                    }
                }
            }

            try {
                propertyIterator.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // The listener is replaced on every bind so a recycled row deletes the entry it now
            // shows, not the one it was first built for.
            cell.findViewById(R.id.delete_exercise_at_train_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteExerciseAtRecord(exerciseAtRecord);
                }
            });

            ((TextView) cell.findViewById(R.id.title)).setText(exerciseAtRecord.getExercise().getName());
            ((TextView) cell.findViewById(R.id.muscles)).setText(muscles_buffer.toString());
            ((TextView) cell.findViewById(R.id.enventary)).setText(equipment_buffer.toString());

            return cell;
        }
    }

    /**
     * A record finished while another screen was on top closes this one. Otherwise the list and
     * header are reloaded, which also picks up approaches changed in ExerciseActivity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (this.record != null && this.adapter != null) {
            if (record.getStartTime() > 0) {
                findViewById(R.id.activate_train_button).setBackgroundResource(R.drawable.light_button_background);
                ((TextView) findViewById(R.id.activate_train_button)).setText(R.string.record_activity_finish_train_button);
                findViewById(R.id.activate_train_button).setPadding(35, 0, 0, 0);
            }

            try {
                record.refresh();
                if (record.getFinishTime() > 0)
                    finish();
                else {
                    record.getExercisesAtTrain().refreshCollection();
                    adapter.setRecord(record);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.add_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow reports RESULT_CANCELED and closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED, new Intent());
                finish();
                break;

            case R.id.menu_add:
                // The exercise ids of the current entries go to ExercisesActivity as an int array
                // under "ids" in a "data" bundle, with request code 0, which onActivityResult
                // checks.
                ArrayList<Integer> ids = new ArrayList<Integer>();

                CloseableIterator<ExerciseAtRecord> iterator = record.getExercisesAtTrain().closeableIterator();
                while (iterator.hasNext()) {
                    ExerciseAtRecord exerciseAtRecord = iterator.next();
                    Exercise exercise = exerciseAtRecord.getExercise();

                    ids.add(exercise.getId());
                }
                try {
                    iterator.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(this, ExercisesActivity.class);

                Bundle data = new Bundle();
                data.putIntArray("ids", ArrayUtils.arrayListToInts(ids));

                intent.putExtra("data", data);

                startActivityForResult(intent, 0);

                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The returned "ids" array is the full wanted selection, not just the additions.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            ArrayList<ExerciseAtRecord> needToAuto = new ArrayList<ExerciseAtRecord>();

            ArrayList<Integer> ids = ArrayUtils.intsToArrayList(data.getBundleExtra("data").getIntArray("ids"));

            CloseableIterator<ExerciseAtRecord> iterator = record.getExercisesAtTrain().closeableIterator();
            while (iterator.hasNext()) {
                ExerciseAtRecord exerciseAtRecord = iterator.next();
                Exercise exercise = exerciseAtRecord.getExercise();

                // Entries whose exercise is missing from the returned ids are removed. For the
                // rest, the else branch calls ids.remove, and any ids still in the list after the
                // loop get new entries below.
                if (!ids.contains(exercise.getId())) {
                    try {
                        // Only rows that have a server id are reported to
                        // ZaldaNiaDAO.trashEntity. Rows without one are just deleted locally.
                        if (exerciseAtRecord.getId() != null)
                            ZaldaNiaDAO.trashEntity("exerciseattrain", exerciseAtRecord.getId());

                        exerciseAtRecord.delete();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    ids.remove(exercise.getId());
                }
            }

            try {
                iterator.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            for (Integer id : ids) {
                Exercise exercise = null;

                try {
                    exercise = ZaldaNiaDAO.getHelper().getExerciseDao().queryForId(id);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // Each new entry is linked to its exercise and this record and created in the
                // database before its inner id is read.
                ExerciseAtRecord exerciseAtRecord = new ExerciseAtRecord();
                exerciseAtRecord.setExercise(exercise);
                exerciseAtRecord.setRecord(record);
                exerciseAtRecord.setOrder(1e8);
                exerciseAtRecord.create();

                try {
                    exerciseAtRecord.refresh();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                exerciseAtRecord.setOrder((double) exerciseAtRecord.getInnerId());

                try {
                    exerciseAtRecord.refresh();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                exerciseAtRecord.setOrder((double) exerciseAtRecord.getInnerId());

                // Only these new entries are passed on for the optional approach fill.
                needToAuto.add(exerciseAtRecord);
            }

            try {
                record.getExercisesAtTrain().refreshCollection();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            SharedPreferences settings = getSharedPreferences("zaldania", Context.MODE_PRIVATE);

            boolean need = false;

            // The same setting check as for the start button, but a fill also needs the record to
            // have been started already.
            if (((ZaldaNiaDAO.getCurrentUser().getProfile() != null && ZaldaNiaDAO.getCurrentUser().getProfile().getExerciseHistory() != null && ZaldaNiaDAO.getCurrentUser().getProfile().getExerciseHistory()) || settings.getBoolean("exercise_history", false)) && record.getStartTime() > 0)
                need = true;

            if (need) {
                final ProgressDialog pd;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    pd = new ProgressDialog(this, AlertDialog.THEME_HOLO_DARK);
                else
                    pd = new ProgressDialog(this);

                pd.setMessage("Автоподбор подходов");
                pd.setIndeterminate(true);
                pd.setCancelable(false);
                pd.show();

                // Only the newly added entries get approaches from
                // ZaldaNiaDAO.replaceApproachesAtExercise. After that, onFinish rebuilds the list
                // and syncs.
                ZaldaNiaDAO.replaceApproachesAtExercise(needToAuto, new ZaldaNiaDAO.OperationListener() {
                    @Override
                    public void onFinish() {
                        pd.dismiss();

                        adapter.setRecord(record);
                        ZaldaNiaDAO.syncData();
                    }

                    @Override
                    public void onProgress(int percent, String message) {
                    }

                    // A failure ends as a finish does: the dialog closes and the list is rebuilt.
                    @Override
                    public void onFailure(Throwable e) {
                        onFinish();
                    }
                });
            } else {
                // Without a fill, the list is rebuilt and synced at once.
                adapter.setRecord(record);
                ZaldaNiaDAO.syncData();
            }
        }
    }

    /**
     * Deletes one entry after confirmation. Only an entry that has a server id is passed to
     * ZaldaNiaDAO.trashEntity; the local row is always deleted, then the collection is reloaded
     * and the list and header are redrawn.
     */
    private void deleteExerciseAtRecord(final ExerciseAtRecord exerciseAtRecord) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setTitle("Удаление")
                .setMessage("Действительно хотите удалить упражнение?")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            if (exerciseAtRecord.getId() != null)
                                ZaldaNiaDAO.trashEntity("exerciseattrain", exerciseAtRecord.getId());
                            exerciseAtRecord.delete();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        try {
                            record.getExercisesAtTrain().refreshCollection();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }

                        adapter.setRecord(record);
                    }
                })
                .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
