/*
 * Shows one exercise of a record and lets the user edit its approaches in place. onCreateView
 * refreshes the ExerciseAtRecord and its Exercise, joins the exercise's properties into muscle and
 * equipment text, sets column headers that differ for cardio exercises and gives the ListView an
 * ApproachesAdapter. The adapter lists the record's approaches, then an add row, then a comment
 * row. Each approach row's listeners write edits to the database through the entity's update and
 * then rebuild the adapter's snapshot list from the record's approach collection. Rest timers go
 * through the static TimeManager, and any active task is cancelled and removed before a new one is
 * added for an approach's inner id.
 */
package ru.zaldania.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.j256.ormlite.dao.CloseableIterator;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.zaldania.R;
import ru.zaldania.app.ExerciseDetailsActivity;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Approach;
import ru.zaldania.dataset.entities.Exercise;
import ru.zaldania.dataset.entities.ExerciseAtRecord;
import ru.zaldania.dataset.entities.Property;
import ru.zaldania.time.TimeManager;

public class ExerciseFragment extends SherlockFragment {


    /**
     * Log tag used by the number field's focus listener.
     */
    private static final String TAG = "ExerciseFragment";

    /**
     * Adapts a snapshot ArrayList of the record's approach collection. Positions below
     * approaches.size() map to approaches and the two positions after them are fixed rows. With 3
     * approaches, getCount is 5, position 3 is the add row (type 1) and position 4 is the comment
     * row (type 2). Every handler that creates, updates or deletes an approach replaces the
     * snapshot from exerciseAtRecord.getApproaches(), so positions stay in line with the stored
     * collection.
     */
    class ApproachesAdapter extends BaseAdapter {
        /**
         * The record whose approaches are listed; it is fixed for the adapter's lifetime, so the
         * cardio check in getView gives the same answer for every row.
         */
        private ExerciseAtRecord exerciseAtRecord = null;
        /**
         * Snapshot that getView indexes by position. It must hold exactly getCount() minus two
         * entries, which is why each change rebuilds it rather than editing it.
         */
        private ArrayList<Approach> approaches = null;

        /**
         * Copies the collection once by iterating it into a new ArrayList, so later reads by
         * position do not go back to the collection.
         */
        public ApproachesAdapter(ExerciseAtRecord e) {
            exerciseAtRecord = e;
            approaches = new ArrayList<Approach>(exerciseAtRecord.getApproaches());
        }

        @Override
        public final boolean hasStableIds() {
            // Ids are positions, which move when an approach is added or deleted.
            return false;
        }

        // Approaches first, then the "add approach" row, then the comment row last
        @Override
        public int getItemViewType(int position) {
            // The last-position test runs first, so with no approaches getCount is 2, position 0
            // becomes the add row (type 1) and position 1 becomes the comment row (type 2).
            int viewType = 0;
            if (getCount() - 1 == position) {
                viewType = 2;
            } else if (getCount() - 2 == position) {
                viewType = 1;
            }
            return viewType;
        }

        @Override
        public int getViewTypeCount() {
            // Must match the three cases 0, 1 and 2 in getView, so ListView hands a recycled cell
            // only to a position of the same type.
            return 3;
        }

        @Override
        public int getCount() {
            // Two extra rows for adding and commenting; an empty collection still gives 2 rows.
            return approaches.size() + 2;
        }

        public Object getItem(int position) {
            // The two extra rows have no Approach behind them, so a new plain Object is returned
            // to keep the result non-null.
            if (position >= approaches.size()) {
                return new Object();
            }
            return approaches.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are plain positions, matching hasStableIds returning false.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disables ListView item selection and item clicks for every row. The add row still
            // reacts through the OnClickListener set on the cell itself, and approach rows react
            // through listeners on their child views.
            return false;
        }

        @Override
        public View getView(final int position, View cell, ViewGroup parent) {
            // The row type picks both the layout to inflate and the binding code below.
            int type = getItemViewType(position);

            // Only a null cell is inflated; a recycled cell is reused as passed in. That relies on
            // getViewTypeCount, so a cell from another type never arrives here. Within type 0 the
            // cardio flag chooses between two approach layouts.
            if (cell == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                switch (type) {
                    case 0:
                        if (exerciseAtRecord.getExercise().isCardio()) {
                            cell = inflater.inflate(R.layout.cardio_approach_item, null);
                        } else {
                            cell = inflater.inflate(R.layout.approach_item, null);
                        }
                        break;
                    case 1:
                        cell = inflater.inflate(R.layout.add_approach_item, null);
                        break;
                    case 2:
                        cell = inflater.inflate(R.layout.comment_item, null);
                        break;
                }
            }
            // Binding runs on every call, for new and recycled cells alike. The setOn… calls
            // replace the listeners a recycled cell had, so the new listeners capture this
            // position's approach.
            switch (type) {
                case 0:
                    // Refresh reloads the approach's fields from the database, so the row shows
                    // stored values. If the refresh fails, the stack trace is printed and the
                    // in-memory values are shown.
                    final Approach approach = approaches.get(position);
                    try {
                        approach.refresh();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    // Strength rows cast the cell to ApproachLayout and give it the approach and a
                    // 1-based index, so position 0 is shown as 1.
                    if (!exerciseAtRecord.getExercise().isCardio()) {
                        final ApproachLayout layout = (ApproachLayout) cell;
                        if (layout != null) {
                            layout.setApproach(approach);
                            layout.setIndex(position + 1);

                            ((EditText) layout.findViewById(R.id.weight_edit)).setText(String.valueOf(approach.getParam()));
                            ((EditText) layout.findViewById(R.id.number_edit)).setText(String.valueOf(approach.getNumber()));
                            // The rest-timer view shows a toast when TimeManager already has a
                            // task for this approach's inner id. Otherwise it opens a dialog that
                            // asks for the rest time in seconds.
                            layout.findViewById(R.id.rest_timer).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (TimeManager.hasTaskForId(approach.getInnerId())) {
                                        Toast.makeText(getSherlockActivity(), "Таймер запущен", Toast.LENGTH_SHORT).show();
                                    } else {
                                        final AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                                        final View lay = getActivity().getLayoutInflater().inflate(R.layout.time_picker, null);
                                        AlertDialog dialog = builder.setTitle("Время отдыха").setView(lay)
                                                .setNegativeButton("Отмена", null).setPositiveButton("Запустить", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Text is read from the picker's seconds field.
                                                        // Empty text counts as zero seconds.
                                                        String value = ((TextView)lay.findViewById(R.id.seconds)).getText().toString();
                                                        if (value.isEmpty()) {
                                                            value = "0";
                                                        }
                                                        // Seconds are stored as milliseconds, so "90"
                                                        // becomes 90000 and an empty field becomes 0.
                                                        approach.setRestTime(Long.valueOf(value) * 1000);
                                                        approach.update();
                                                        try {
                                                            // Reloads the collection's copy of the approach and
                                                            // rebuilds the snapshot. notifyDataSetChanged then
                                                            // redraws the rows with the new rest time.
                                                            exerciseAtRecord.getApproaches().refresh(approach);
                                                            approaches = new ArrayList<Approach>(exerciseAtRecord.getApproaches());
                                                            notifyDataSetChanged();
                                                        } catch (SQLException e) {
                                                            e.printStackTrace();
                                                        }
                                                        // Any active task is cancelled and removed first, so
                                                        // starting a timer here stops whatever timer was
                                                        // active before.
                                                        if (TimeManager.getActiveTask() != null) {
                                                            TimeManager.getActiveTask().cancel();
                                                            TimeManager.removeTask(TimeManager.getActiveTask().getId());
                                                        }
                                                        // The task is keyed by the approach's inner id and
                                                        // gets the rest time in milliseconds and this row's
                                                        // layout.
                                                        TimeManager.addTask(approach.getInnerId(), approach.getRestTime(), layout);
                                                    }
                                                }).create();
                                        dialog.show();
                                    }
                                }
                            });
                            // Saves the weight when the field loses focus. Non-empty text is
                            // parsed as a double into param, written with update and reloaded into
                            // the collection. The list is not redrawn here; only the snapshot is
                            // replaced.
                            layout.findViewById(R.id.weight_edit).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View view, boolean b) {
                                    if (!b) {
                                        EditText editText = (EditText) view;
                                        String _weight = editText.getText().toString();
                                        if (!_weight.isEmpty()) {
                                            Double weight = Double.parseDouble(_weight);
                                            approach.setParam(weight);
                                            try {
                                                approach.update();
                                                exerciseAtRecord.getApproaches().refresh(approach);
                                                approaches = new ArrayList<Approach>(exerciseAtRecord.getApproaches());
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        EditText editText = (EditText) view;
                                        if (editText.getText().toString().equals("0.0")) {
                                            editText.selectAll();
                                        }
                                    }
                                }
                            });
                            ((EditText) cell.findViewById(R.id.weight_edit)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                    // Next on the weight field moves focus to the number field,
                                    // and that focus change saves the weight through the listener
                                    // above. Returning true consumes every editor action,
                                    // including those other than Next.
                                    if (i == EditorInfo.IME_ACTION_NEXT) {
                                        layout.findViewById(R.id.number_edit).requestFocus();
                                    }
                                    return true;
                                }
                            });
                            layout.findViewById(R.id.number_edit).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                boolean lastFocus = false;

                                @Override
                                public void onFocusChange(View view, boolean b) {
                                    // Same save-on-blur pattern for the repetition count:
                                    // non-empty text is parsed with Integer.parseInt into number,
                                    // updated and reloaded into the collection.
                                    if (!b) {
                                        EditText editText = (EditText) view;
                                        String _number = editText.getText().toString();
                                        Log.i(TAG, "ON FOCUS CHANGED");
                                        if (!_number.isEmpty()) {
                                            Integer number = Integer.parseInt(_number);
                                            approach.setNumber(number);
                                            try {
                                                approach.update();
                                                exerciseAtRecord.getApproaches().refresh(approach);
                                                approaches = new ArrayList<Approach>(exerciseAtRecord.getApproaches());
                                            } catch (SQLException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } else {
                                        // Selects a lone "0", the text a new approach's number
                                        // shows, so the first keystroke replaces it.
                                        EditText editText = (EditText) view;
                                        if (editText.getText().toString().equals("0")) {
                                            editText.selectAll();
                                        }
                                    }
                                }
                            });
                            ((EditText) cell.findViewById(R.id.number_edit)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                    // Next on the number field opens the same rest-time dialog as
                                    // the timer view, but only when no task exists for this
                                    // approach's inner id. If a task exists, nothing is shown and
                                    // the action is still consumed.
                                    if (i == EditorInfo.IME_ACTION_NEXT) {
                                        if (!TimeManager.hasTaskForId(approach.getInnerId())) {
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
                                            final View lay = getActivity().getLayoutInflater().inflate(R.layout.time_picker, null);
                                            AlertDialog dialog = builder.setTitle("Время отдыха").setView(lay)
                                                    .setNegativeButton("Отмена", null).setPositiveButton("Запустить", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            String value = ((TextView)lay.findViewById(R.id.seconds)).getText().toString();
                                                            if (value.isEmpty()) {
                                                                value = "0";
                                                            }
                                                            // Same conversion as the other dialog: seconds times
                                                            // 1000, with empty text counting as 0.
                                                            approach.setRestTime(Long.valueOf(value) * 1000);
                                                            approach.update();
                                                            try {
                                                                exerciseAtRecord.getApproaches().refresh(approach);
                                                                approaches = new ArrayList<Approach>(exerciseAtRecord.getApproaches());
                                                                notifyDataSetChanged();
                                                            } catch (SQLException e) {
                                                                e.printStackTrace();
                                                            }
                                                            // As in the other dialog, the active task is stopped
                                                            // before this approach's timer is added.
                                                            if (TimeManager.getActiveTask() != null) {
                                                                TimeManager.getActiveTask().cancel();
                                                                TimeManager.removeTask(TimeManager.getActiveTask().getId());
                                                            }
                                                            TimeManager.addTask(approach.getInnerId(), approach.getRestTime(), layout);
                                                        }
                                                    }).create();
                                            dialog.show();
                                        }
                                    }
                                    return true;
                                }
                            });
                            // Starts a timer right away with the approach's stored rest time,
                            // without a dialog. Any active task is cancelled and removed first.
                            layout.findViewById(R.id.rest_timer_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (TimeManager.getActiveTask() != null) {
                                        TimeManager.getActiveTask().cancel();
                                        TimeManager.removeTask(TimeManager.getActiveTask().getId());
                                    }
                                    TimeManager.addTask(approach.getInnerId(), approach.getRestTime(), layout);
                                }
                            });
                            // Deletes the row's approach. The soft keyboard is hidden using the
                            // button's window token.
                            layout.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(
                                            Activity.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    try {
                                        // Only a persisted approach (non-null id) is passed to
                                        // ZaldaNiaDAO.trashEntity under "approaches" before it is
                                        // deleted.
                                        if (approach.getId() != null) {
                                            ZaldaNiaDAO.trashEntity("approaches", approach.getId());
                                        }
                                        approach.delete();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        // Reloads the collection from the database, then rebuilds
                                        // the snapshot and redraws. This runs even when the delete
                                        // above failed, so the list then still shows the approach.
                                        exerciseAtRecord.getApproaches().refreshCollection();
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                    approaches = new ArrayList<Approach>(exerciseAtRecord.getApproaches());
                                    notifyDataSetChanged();
                                }
                            });
                        }
                    } else {
                        ((TextView) cell.findViewById(R.id.order_number)).setText(String.valueOf(position + 1));
                        ((TextView) cell.findViewById(R.id.distance)).setText(String.valueOf(approach.getParam()));
                        ((TextView) cell.findViewById(R.id.heardbeat)).setText(String.valueOf(approach.getParam2() == null ? "0" : approach.getParam2()));
                        ((TextView) cell.findViewById(R.id.time)).setText(String.valueOf(approach.getNumber()));
                        // Cardio rows show distance from param, heart rate from param2 (shown as
                        // "0" when null) and time from number. Each field has the same
                        // save-on-blur and select-zero-on-focus behaviour as the strength fields;
                        // this one saves distance into param.
                        cell.findViewById(R.id.distance).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                if (!b) {
                                    EditText editText = (EditText) view;
                                    String _weight = editText.getText().toString();
                                    if (!_weight.isEmpty()) {
                                        Double weight = Double.parseDouble(_weight);
                                        approach.setParam(weight);
                                        try {
                                            approach.update();
                                            exerciseAtRecord.getApproaches().refresh(approach);
                                            approaches = new ArrayList<Approach>(exerciseAtRecord.getApproaches());
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    EditText editText = (EditText) view;
                                    if (editText.getText().toString().equals("0.0")) {
                                        editText.selectAll();
                                    }
                                }
                            }
                        });
                        // An effectively final copy of cell, because cell is reassigned earlier in
                        // the method and anonymous listeners can capture only effectively final
                        // locals.
                        final View finalCell = cell;
                        ((EditText) cell.findViewById(R.id.distance)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                if (i == EditorInfo.IME_ACTION_NEXT) {
                                    // Next moves distance to the heart-rate field, and the next
                                    // listener moves heart rate to time, so each blur triggers
                                    // that field's save.
                                    finalCell.findViewById(R.id.heardbeat).requestFocus();
                                }
                                return true;
                            }
                        });
                        // Saves heart rate into param2 as an integer when the field loses focus.
                        cell.findViewById(R.id.heardbeat).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                if (!b) {
                                    EditText editText = (EditText) view;
                                    String _number = editText.getText().toString();
                                    if (!_number.isEmpty()) {
                                        Integer number = Integer.parseInt(_number);
                                        approach.setParam2(number);
                                        try {
                                            approach.update();
                                            exerciseAtRecord.getApproaches().refresh(approach);
                                            approaches = new ArrayList<Approach>(exerciseAtRecord.getApproaches());
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    EditText editText = (EditText) view;
                                    if (editText.getText().toString().equals("0")) {
                                        editText.selectAll();
                                    }
                                }
                            }
                        });
                        ((EditText) cell.findViewById(R.id.heardbeat)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                if (i == EditorInfo.IME_ACTION_NEXT) {
                                    finalCell.findViewById(R.id.time).requestFocus();
                                }
                                return true;
                            }
                        });
                        // Saves time into number as an integer when the field loses focus.
                        cell.findViewById(R.id.time).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                if (!b) {
                                    EditText editText = (EditText) view;
                                    String _number = editText.getText().toString();
                                    if (!_number.isEmpty()) {
                                        Integer number = Integer.parseInt(_number);
                                        approach.setNumber(number);
                                        try {
                                            approach.update();
                                            exerciseAtRecord.getApproaches().refresh(approach);
                                            approaches = new ArrayList<Approach>(exerciseAtRecord.getApproaches());
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } else {
                                    EditText editText = (EditText) view;
                                    if (editText.getText().toString().equals("0")) {
                                        editText.selectAll();
                                    }
                                }
                            }
                        });
                        ((EditText) cell.findViewById(R.id.time)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                // Returning false leaves the time field's editor actions to the
                                // EditText's default handling, because time is the last field in
                                // the chain.
                                return false;
                            }
                        });
                        // Deletes the approach exactly as the strength row does: the keyboard is
                        // hidden, the approach is trashed if persisted, then deleted, the
                        // collection is reloaded, the snapshot rebuilt and the list redrawn.
                        cell.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(
                                        Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                try {
                                    if (approach.getId() != null) {
                                        ZaldaNiaDAO.trashEntity("approaches", approach.getId());
                                    }
                                    approach.delete();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    exerciseAtRecord.getApproaches().refreshCollection();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                approaches = new ArrayList<Approach>(exerciseAtRecord.getApproaches());
                                notifyDataSetChanged();
                            }
                        });
                    }
                    break;
                case 1:
                    // The add row gets a click listener on the cell itself. That still works
                    // although isEnabled returns false, because the listener is on the view and
                    // not on the list item.
                    if (cell != null) {
                        cell.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                InputMethodManager imm = (InputMethodManager) getSherlockActivity().getSystemService(
                                        Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                // A new approach starts with param 0.0 and number 0, which show as
                                // "0.0" and "0", the texts the focus listeners select.
                                final Approach approach = new Approach();
                                approach.setParam(0.0);
                                approach.setNumber(0);
                                // The record's delay, in seconds, becomes the rest time in
                                // milliseconds, as in the dialog path.
                                approach.setRestTime(exerciseAtRecord.getRecord().getDelay().intValue() * 1000L);
                                // The approach is linked to the record before create, so the
                                // stored row points at this record and shows up when the
                                // collection is reloaded.
                                approach.setExerciseAtRecord(exerciseAtRecord);
                                try {
                                    // Inserts the approach and reloads the collection. With 3
                                    // approaches the snapshot grows to 4, getCount becomes 6 and
                                    // the new row appears at position 3, just above the add row.
                                    approach.create();
                                    exerciseAtRecord.getApproaches().refreshCollection();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                approaches = new ArrayList<Approach>(exerciseAtRecord.getApproaches());
                                notifyDataSetChanged();
                            }
                        });
                    }
                    break;
                // Shows the record's comment and copies every edit into exerciseAtRecord through
                // setComment. The watcher only changes the in-memory record; it does not call
                // update.
                case 2:
                    ((EditText) cell.findViewById(R.id.comment)).setText(exerciseAtRecord.getComment());
                    ((EditText) cell.findViewById(R.id.comment)).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            exerciseAtRecord.setComment(editable.toString());
                        }
                    });
                    break;
            }
            return cell;
        }
    }

    /**
     * Record shown by this fragment. It stays null when the no-argument constructor is used, and
     * onCreateView then returns the bare layout.
     */
    private ExerciseAtRecord exerciseAtRecord = null;

    /**
     * Used when the framework recreates the fragment. exerciseAtRecord is then null unless the
     * retained instance is reused.
     */
    public ExerciseFragment() {

    }

    /**
     * Takes the record to display; onCreateView reads it.
     */
    public ExerciseFragment(ExerciseAtRecord e) {
        exerciseAtRecord = e;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining the instance keeps this object, and so exerciseAtRecord, across activity
        // recreation such as rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_exercise, container, false);
        if (exerciseAtRecord != null) {
            final Exercise exercise = exerciseAtRecord.getExercise();
            try {
                // Both entities are reloaded before their name, properties and cardio flag are
                // read. A failed refresh is printed and the values already held are used.
                exerciseAtRecord.refresh();
                exercise.refresh();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Each buffer builds the label text and the matching list drops repeated values. The
            // count decides whether a ", " separator comes first, so the values A, B, A give "A,
            // B".
            StringBuffer muscles_buffer = new StringBuffer();
            ArrayList<String> muscles = new ArrayList<String>();
            StringBuffer equipment_buffer = new StringBuffer();
            ArrayList<String> equipment = new ArrayList<String>();

            int muscles_count = 0;
            int equipment_count = 0;

            // A closeable iterator over the exercise's properties, closed after the loop to
            // release its database resources.
            CloseableIterator<Property> propertyIterator = exercise.getProperties().closeableIterator();
            while (propertyIterator.hasNext()) {
                Property property = propertyIterator.next();
                // Properties from the dictionary with id 5 go into the muscles text and those from
                // dictionary 2 into the equipment text. Properties from any other dictionary are
                // ignored.
                if (property.getDictvalue().getDictionary().getId().intValue() == 5) {
                    if (!muscles.contains(property.getDictvalue().getValue())) {
                        if(muscles_count > 0) {
                            muscles_buffer.append(", ");
                        }
                        muscles.add(property.getDictvalue().getValue());
                        muscles_buffer.append(property.getDictvalue().getValue());
                        muscles_count++;
                    }
                }
                if (property.getDictvalue().getDictionary().getId().intValue() == 2) {
                    if(!equipment.contains(property.getDictvalue().getValue())) {
                        if(equipment_count > 0){
                            equipment_buffer.append(", ");
                        }
                        equipment.add(property.getDictvalue().getValue());
                        equipment_buffer.append(property.getDictvalue().getValue());
                        equipment_count++;
                    }
                }
            }
            try {
                // Closing can throw SQLException, which is printed; the labels are still filled
                // from the buffers.
                propertyIterator.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            ((TextView) rootView.findViewById(R.id.title)).setText(exercise.getName());
            ((TextView) rootView.findViewById(R.id.muscles)).setText(muscles_buffer.toString());
            ((TextView) rootView.findViewById(R.id.enventary)).setText(equipment_buffer.toString());
            ((TextView) rootView.findViewById(R.id.weight)).setText(
                    exerciseAtRecord.getExercise().isCardio()
                            ? "Дистанция, м"
                            : "Вес, кг"
            );
            ((TextView) rootView.findViewById(R.id.number)).setText(
                    exerciseAtRecord.getExercise().isCardio()
                            ? "ЧСС"
                            : "Повторы"
            );
            ((TextView) rootView.findViewById(R.id.rest)).setText(
                    exerciseAtRecord.getExercise().isCardio()
                            ? "Время, мин"
                            : "Отдых"
            );
            // Opens ExerciseDetailsActivity for this exercise. The id is stored under "id" in a
            // Bundle, and that Bundle is put under "data", so the receiver has to read the nested
            // Bundle.
            rootView.findViewById(R.id.info_exercise_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), ExerciseDetailsActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("id", exerciseAtRecord.getExercise().getId());
                    intent.putExtra("data", bundle);
                    startActivity(intent);
                }
            });
            ((ListView) rootView.findViewById(R.id.list)).setAdapter(new ApproachesAdapter(exerciseAtRecord));
            ((ListView) rootView.findViewById(R.id.list)).setDividerHeight(0);
        }
        // Returned with or without content, depending on whether a record was set.
        return rootView;
    }
}
