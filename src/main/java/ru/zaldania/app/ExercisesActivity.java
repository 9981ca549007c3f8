/*
 * Lets the user pick exercises from the stored list and returns the picked ids to the caller. The
 * starting selection arrives as an int array "ids" inside the "data" bundle extra, or comes from
 * saved state after recreation. It lives in the shared ids list, which the inner adapter reads to
 * draw each row's check icon and changes when that icon is tapped. An options submenu filters the
 * shown exercises by a value from dictionary 5 and swaps the list through the adapter. Done sends
 * ids back in the same bundle shape with RESULT_OK; cancel and the home button return
 * RESULT_CANCELED.
 */
package ru.zaldania.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.dao.CloseableIterator;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.zaldania.R;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.DictValue;
import ru.zaldania.dataset.entities.Dictionary;
import ru.zaldania.dataset.entities.Exercise;
import ru.zaldania.dataset.entities.Property;
import ru.zaldania.utils.ArrayUtils;

public class ExercisesActivity extends SherlockActivity {

	private static final String TAG = "ExercisesActivity";

	/**
	 * Selected exercise ids, shared with the adapter, saved across recreation and returned on
	 * Done; the contains check before each add keeps an id from appearing twice.
	 */
	ArrayList<Integer> ids = new ArrayList<Integer>();
	/**
	 * Exercises currently shown; filtering replaces it, and the same list is handed to the
	 * adapter, which keeps its own reference.
	 */
	ArrayList<Exercise> exercises = new ArrayList<Exercise>();
	ExerciseAdapter adapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.i("","onCreate");

		setContentView(R.layout.activity_exercises);

		// A fresh launch reads the caller's selection, while a recreated activity reads what
		// onSaveInstanceState stored, so toggles made before recreation survive; both paths expect
		// the "ids" array to be present.
		if (savedInstanceState == null) {
			ids.addAll(ArrayUtils.intsToArrayList(getIntent().getBundleExtra("data").getIntArray("ids")));
		} else {
			ids.addAll(ArrayUtils.intsToArrayList(savedInstanceState.getIntArray("ids")));
		}

		ActionBar ab = getSupportActionBar();
		ab.setIcon(android.R.color.transparent);
		ab.setDisplayHomeAsUpEnabled(true);

		// If the query throws, exercises stays the empty list from its initializer and the screen
		// shows no rows.
		try {
			exercises = new ArrayList<Exercise>(ZaldaNiaDAO.getHelper()
					.getExerciseDao().queryForAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}

		adapter = new ExerciseAdapter(exercises);

		((ListView) findViewById(R.id.list)).setAdapter(adapter);
		((ListView) findViewById(R.id.list)).setDividerHeight(0);

		findViewById(R.id.cancel_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						setResult(RESULT_CANCELED, new Intent());
						finish();
					}
				});

		// Builds the result in the same shape the activity was started with: an "ids" int array
		// wrapped in a "data" bundle.
		findViewById(R.id.done_button).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						Intent returnIntent = new Intent();

						Bundle bundle = new Bundle();
						bundle.putIntArray("ids",
								ArrayUtils.arrayListToInts(ids));
						returnIntent.putExtra("data", bundle);

						setResult(RESULT_OK, returnIntent);
						finish();
					}
				});

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		Log.i("","onRestoreInstanceState");

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
		Log.i("","onSaveInstanceState");
		
		// Restored in onCreate rather than in onRestoreInstanceState, which only logs.
		outState.putIntArray("ids", ArrayUtils.arrayListToInts(ids));

		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.exercises_menu, menu);

		MenuItem filter = menu.findItem(R.id.menu_filter);

		// Dictionary id 5 supplies the filter choices. The submenu gets an "all" entry with item
		// id -1, then one entry per value whose item id is the value's id, all in group 2. If the
		// lookup throws or finds nothing, the submenu stays as inflated.
		Dictionary dict = null;
		try {
			dict = ZaldaNiaDAO.getHelper().getDictionaryDao()
					.queryForId(5);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (dict != null) {

			filter.getSubMenu().add(2, -1, 0, "Все");
			CloseableIterator<DictValue> iterator = dict.getValues()
					.closeableIterator();
			while (iterator.hasNext()) {
				DictValue value = iterator.next();
				filter.getSubMenu().add(2, value.getId(), 0, value.getValue());
			}
			// The closeable iterator is backed by a database cursor, so it is closed after the
			// loop.
			try {
				iterator.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Group 2 marks the filter entries built in onCreateOptionsMenu, and item id -1 is their
		// "all" entry.
		if (item.getGroupId() == 2) {
			if (item.getItemId() != -1) {

				// Collects the distinct ids of exercises that have any property pointing at the
				// chosen value; the loop reads getCount rows starting after moveToFirst, so an
				// empty result leaves list empty.
				Cursor cursor = ZaldaNiaDAO
						.getHelper()
						.getReadableDatabase()
						.rawQuery(
								"SELECT distinct exercise.id FROM property, exercise WHERE exercise.id = property.exercise_id AND property.dictvalue_id=?",
								new String[] { String.valueOf(item.getItemId()) });
				cursor.moveToFirst();
				ArrayList<Integer> list = new ArrayList<Integer>();
				for (int i = 0; i < cursor.getCount(); i++) {
					list.add(cursor.getInt(0));
					cursor.moveToNext();
				}
				cursor.close();
				try {
					
					ArrayList<Exercise> _result = new ArrayList<Exercise>();
					ArrayList<Exercise> _exercises = new ArrayList<Exercise>(
							ZaldaNiaDAO.getHelper()
								.getExerciseDao().queryBuilder()
								.where().in("id", list).query());
					// keep only exercises whose primary muscle is the selected one
					for (int i = 0; i < _exercises.size(); i++) {
						Exercise _exercise = _exercises.get(i);
						// Only the first dictionary-5 property is compared. Choosing value 12
						// keeps an exercise whose values are [12, 7] and drops one whose values
						// are [7, 12], though both came back from the SQL query.
						ArrayList<Property> muscles = _exercise
								.getProperties(5);
						if ((muscles.size() > 0)
								&& (muscles.get(0).getDictvalue().getId()
										.intValue() == item.getItemId())) {
							_result.add(_exercise);
						}
					}
					// Both the field and the adapter get the new list, and setExercises also calls
					// notifyDataSetChanged so the ListView redraws.
					exercises = _result;

					adapter.setExercises(exercises);
				} catch (SQLException e) {
					e.printStackTrace();
				}

			} else {
				// The "all" entry reloads every exercise from the database, undoing any filter.
				try {
					exercises = new ArrayList<Exercise>(ZaldaNiaDAO
							.getHelper().getExerciseDao().queryForAll());
					adapter.setExercises(exercises);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			handled = true;

		} else {
			switch (item.getItemId()) {
			// The action bar's up button behaves like the cancel button.
			case android.R.id.home:
				setResult(RESULT_CANCELED, new Intent());
				finish();
                handled = true;
				break;
			default:
                handled = super.onOptionsItemSelected(item);
				break;
			}
		}
		return handled;
	}

	/**
	 * Adapter over a replaceable exercise list; its rows read and change the enclosing activity's
	 * ids.
	 */
	class ExerciseAdapter extends BaseAdapter {

		public ExerciseAdapter(ArrayList<Exercise> exercises) {
			this.exercises = exercises;
		}

		private ArrayList<Exercise> exercises = null;

		ArrayList<Exercise> getExercises() {
			return exercises;

		}

		void setExercises(ArrayList<Exercise> exercises) {
			this.exercises = exercises;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return exercises.size();
		}

		@Override
		public Object getItem(int position) {
			return exercises.get(position);
		}

		@Override
		public long getItemId(int position) {
			return exercises.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			RelativeLayout cell = null;
			// Reuses a recycled row when one is given, otherwise inflates exercises_list_item; the
			// cast requires that layout's root to be a RelativeLayout.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getBaseContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				cell = (RelativeLayout) inflater.inflate(
						R.layout.exercises_list_item, null);
			} else {
				cell = (RelativeLayout) convertView;
			}

			final Exercise exercise = exercises.get(position);

			try {
				// Reloads the exercise from the database before drawing; on failure the error is
				// logged and the fields already held are used.
				exercise.refresh();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}

			StringBuffer muscles_buffer = new StringBuffer();
			ArrayList<String> muscles = new ArrayList<String>();
			StringBuffer equipment_buffer = new StringBuffer();
			ArrayList<String> equipment = new ArrayList<String>();
			int muscles_count = 0;
			int equipment_count = 0;
			// One pass over all properties builds two texts: values from dictionary 5 go to the
			// muscles view and values from dictionary 2 to the equipment view. Repeated value
			// strings are skipped, and a ", " goes before every value after the first. For
			// example, dictionary-5 values "A", "B", "A" give "A, B".
			CloseableIterator<Property> propertyIterator = exercise
					.getProperties().closeableIterator();
			while (propertyIterator.hasNext()) {
				Property property = propertyIterator.next();
				if ((property.getDictvalue().getDictionary().getId().intValue() == 5)
						&& !muscles.contains(property.getDictvalue()
								.getValue())) {
					if (muscles_count > 0)
						muscles_buffer.append(", ");
					muscles.add(property.getDictvalue().getValue());
					muscles_buffer.append(property.getDictvalue().getValue());
					muscles_count++;
				}
				if ((property.getDictvalue().getDictionary().getId().intValue() == 2)
						&& !equipment.contains(property.getDictvalue()
								.getValue())) {
					if (equipment_count > 0)
						equipment_buffer.append(", ");
					equipment.add(property.getDictvalue().getValue());
					equipment_buffer
							.append(property.getDictvalue().getValue());
					equipment_count++;
				}
			}
			try {
				propertyIterator.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}

			((TextView) cell.findViewById(R.id.title)).setText(exercise
					.getName());
			((TextView) cell.findViewById(R.id.muscles)).setText(muscles_buffer
					.toString());
			((TextView) cell.findViewById(R.id.enventary))
					.setText(equipment_buffer.toString());

			// The icon must be set on every bind, because a recycled row may still show the
			// previous exercise's state.
			if (ids.contains(exercise.getId()))
				((ImageButton) cell.findViewById(R.id.check_exercise_button))
						.setImageResource(R.drawable.icon_checked);
			else
				((ImageButton) cell.findViewById(R.id.check_exercise_button))
						.setImageResource(R.drawable.icon_unchecked);

			// A new listener on each bind captures this row's exercise, not the one a recycled
			// view showed before; each tap toggles the id, and notifyDataSetChanged redraws the
			// rows so their icons match ids.
			cell.findViewById(R.id.check_exercise_button).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View arg0) {
							if (ids.contains(exercise.getId())) {
								ids.remove(exercise.getId());
							} else {
								ids.add(exercise.getId());
							}

							notifyDataSetChanged();
						}
					});

			return cell;
		}
	}
}
