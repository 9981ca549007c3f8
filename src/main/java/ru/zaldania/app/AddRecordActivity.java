/*
 * Lets the user pick one of their trains and sends its id back under "train_id" with RESULT_OK; Up
 * navigation ends the screen with RESULT_CANCELED. onCreate reloads the user's train collection
 * from the database before it builds the inner adapter, because the adapter copies that collection
 * once when it is constructed. Each row refreshes its train, then walks the train's exercises and
 * each exercise's properties through closeable iterators to build a comma-separated line of
 * distinct dictionary values. The row also shows the exercise count with a word form that
 * Lexical.declOfNum picks from a resource array.
 */
package ru.zaldania.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.dao.CloseableIterator;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.zaldania.R;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Exercise;
import ru.zaldania.dataset.entities.ExerciseAtTrain;
import ru.zaldania.dataset.entities.Property;
import ru.zaldania.dataset.entities.Train;
import ru.zaldania.utils.Lexical;

/**
 * Activity that lists the current user's trains and returns the id
 * of the selected one as its result.
 */
public class AddRecordActivity extends SherlockActivity {
    /**
     * Assigned in onCreate and read by the click listener to turn a list position into a Train.
     */
    private TrainsAdapter adapter = null;
    /**
     * Called when the activity is first created.
     * @param savedInstanceState If the activity is being re-initialized after
     * previously being shut down then this Bundle contains the data it most
     * recently supplied in onSaveInstanceState(Bundle). Note: Otherwise it is null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_train);

        ActionBar ab = getSupportActionBar();
        // A transparent colour as the icon leaves no visible icon beside the Up arrow.
        ab.setIcon(android.R.color.transparent);
        ab.setDisplayHomeAsUpEnabled(true);

        try {
            // This refresh must run before the adapter is created, since the adapter copies the
            // collection in its constructor and later refreshes never reach the list. A
            // SQLException is only printed, and the adapter then copies whatever the collection
            // already held.
            ZaldaNiaDAO.getCurrentUser().getTrains().refreshCollection();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        adapter = new TrainsAdapter();
        ((ListView)findViewById(R.id.list)).setAdapter(adapter);
        ((ListView)findViewById(R.id.list)).setDividerHeight(0);
        ((ListView)findViewById(R.id.list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent result = new Intent();
                // The clicked position goes through the adapter's snapshot list, so the id sent
                // back is the same one getItemId reports for that row.
                result.putExtra("train_id", adapter.getItem(position).getId());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * Called when the menu item is selected.
     * This method handling events for UP navigation.
     *
     * @param item The information about the selected menu item.
     *
     * @return true if the event was handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Only android.R.id.home is handled here. It returns an empty Intent with RESULT_CANCELED,
        // and every other item is passed to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
                result = true;
            break;
            default:
                result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    class TrainsAdapter extends BaseAdapter
    {
        /**
         * Snapshot of the user's trains taken at construction. getCount, getItem, getItemId and
         * getView all index this list, so positions stay fixed for the adapter's lifetime.
         */
        private ArrayList<Train> trains = null;

        public TrainsAdapter() {
            trains = new ArrayList<Train>(ZaldaNiaDAO.getCurrentUser().getTrains());
        }

        @Override
        public int getCount() {
            return trains.size();
        }

        @Override
        public Train getItem(int position) {
            return trains.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the train's database id.
            return trains.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            RelativeLayout cell;

            // A recycled row is reused as is. Every field is overwritten below, so nothing from
            // the previous train stays visible.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)AddRecordActivity.this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                cell = (RelativeLayout)inflater.inflate(R.layout.records_list_item, null);
            } else
                cell = (RelativeLayout)convertView;

            Train currentTrain = trains.get(position);
            try {
                // Reloads the train's fields before they are read. On failure the error is printed
                // and the values already loaded are used.
                currentTrain.refresh();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // muscles holds the values already added so repeats are skipped, and counter makes ",
            // " go before every value but the first. For example, exercises with values A, B and
            // B, C give "A, B, C".
            StringBuffer musclesBuffer = new StringBuffer();
            ArrayList<String> muscles = new ArrayList<String>();
            int counter = 0;
            // The iterator is closed after the loop, and each property iterator is closed after
            // its own loop, so every iterator opened for a row is released.
            CloseableIterator<ExerciseAtTrain> exercisesNest = currentTrain.getExercisesAtTrain().closeableIterator();
            while (exercisesNest.hasNext()) {
                ExerciseAtTrain exerciseAtTrain = exercisesNest.next();
                Exercise currentExercise = exerciseAtTrain.getExercise();
                try {
                    currentExercise.refresh();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                // собираем без повторов значения словаря мышц (id 5)
                CloseableIterator<Property> propertyNest = currentExercise.getProperties().closeableIterator();
                while (propertyNest.hasNext()) {
                    Property prop = propertyNest.next();
                    // Duplicates are found with String.equals through ArrayList.contains, so
                    // values are kept in first-seen order across all exercises.
                    if (prop.getDictvalue().getDictionary().getId() == 5 && !muscles.contains(prop.getDictvalue().getValue())) {
                        if (counter > 0)
                            musclesBuffer.append(", ");
                        muscles.add(prop.getDictvalue().getValue());
                        musclesBuffer.append(prop.getDictvalue().getValue());
                        counter++;
                    }
                }
                try {
                    // Closed once for each exercise, before the next exercise's iterator is
                    // opened.
                    propertyNest.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            try {
                exercisesNest.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            assert cell != null;

            ((TextView)cell.findViewById(R.id.exercise_count)).setText(String.valueOf(currentTrain.getExercisesAtTrain().size()));
            ((TextView)cell.findViewById(R.id.name)).setText(currentTrain.getName());
            ((TextView)cell.findViewById(R.id.muscles)).setText(musclesBuffer.toString());
            ((TextView)cell.findViewById(R.id.exercises_label)).setText(Lexical.declOfNum(currentTrain.getExercisesAtTrain().size(), getResources().getStringArray(R.array.exercises_numbers)));

            cell.findViewById(R.id.indicator).setBackgroundResource(R.drawable.calendar_cell_blue_background);
            // The padding is set after the background because setting a background can replace the
            // view's padding.
            cell.findViewById(R.id.indicator).setPadding(15, 15, 15, 15);

            return cell;
        }
    }
}
