/*
 * Lists the current user's records for one day and lets the user open, add or share them. onCreate
 * reads a timestamp from the "date" bundle extra, cuts it to the day and builds a RecordsAdapter
 * that loads that day's records through recordsForDay. onResume refreshes the user's record
 * collection and reloads the adapter for the same date. The add menu item opens AddRecordActivity
 * with request code 12, and onActivityResult copies the chosen train into a new Record with its
 * exercises and approaches, then starts a sync. Tapping an unfinished record opens RecordActivity;
 * tapping a finished one offers a share dialog when the API is reachable.
 */
package ru.zaldania.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.dao.CloseableIterator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import ru.zaldania.R;
import ru.zaldania.component.ShareDialogView;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Approach;
import ru.zaldania.dataset.entities.ApproachAtTrain;
import ru.zaldania.dataset.entities.Exercise;
import ru.zaldania.dataset.entities.ExerciseAtRecord;
import ru.zaldania.dataset.entities.ExerciseAtTrain;
import ru.zaldania.dataset.entities.Property;
import ru.zaldania.dataset.entities.Record;
import ru.zaldania.dataset.entities.Train;
import ru.zaldania.network.ZaldaNiaAPIClient;
import ru.zaldania.social.ShareActivity;
import ru.zaldania.utils.DateUtils;
import ru.zaldania.utils.Lexical;

@SuppressWarnings("deprecation")
public class RecordsActivity extends SherlockActivity {

	private static final String TAG = "RecordsActivity";
	/**
	 * Built in onCreate; onResume skips its reload while this is still null.
	 */
	private RecordsAdapter adapter = null;
	/**
	 * The shown day with its time cleared, shared by the adapter, onResume and the records created
	 * in onActivityResult.
	 */
	private Date date = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_records);

		ActionBar ab = getSupportActionBar();
		ab.setIcon(android.R.color.transparent);
		ab.setDisplayHomeAsUpEnabled(true);
		try {
			// Reloads the current user's row before its records are read; a failure is only
			// printed and the list is built from the user's existing state.
			ZaldaNiaDAO.getCurrentUser().refresh();
		} catch (SQLException e1) {

			e1.printStackTrace();
		}

		// Callers pass the day as a bundle extra "date" holding a long "timestamp" in
		// milliseconds; a missing timestamp falls back to 0.
		Bundle b = this.getIntent().getBundleExtra("date");

		Long timestamp = b.getLong("timestamp", 0L);

		this.date = DateUtils.clearTime(new Date(timestamp));

		adapter = new RecordsAdapter(date);
		((ListView) findViewById(R.id.records_list)).setAdapter(adapter);
		((ListView) findViewById(R.id.records_list)).setDividerHeight(0);
		((ListView) findViewById(R.id.records_list))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,
							int position, long id) {

						// The position indexes the adapter's current list, which setDate replaces
						// on each resume.
						final Record record = adapter.getRecords().get(position);
						
						// A finish time of zero or less means the record is not completed; records
						// made in onActivityResult start at 0, so they open for editing.
						if(record.getFinishTime()<=0){
							Intent recordIntent = new Intent(RecordsActivity.this, RecordActivity.class);
							Bundle b = new Bundle();
							// RecordActivity receives the local inner id under "id" inside a
							// "data" bundle.
							b.putInt("id", record.getInnerId());
							recordIntent.putExtra("data", b);
							RecordsActivity.this.startActivity(recordIntent);
						}else{
							Toast.makeText(RecordsActivity.this, "Тренировка завершена", Toast.LENGTH_SHORT).show();
							// Sharing needs the network, so when the API is unreachable only the
							// toast appears.
							if(ZaldaNiaAPIClient.isReachable()){
								showShareDialog(record);
							}
						}
					}
				});
	}

	/**
	 * Shows a non-cancelable dialog around a ShareDialogView preset with the record's VK, Facebook
	 * and Twitter shared flags. Confirming passes the record's inner id and the providers picked
	 * in the view to ShareActivity and closes this screen; the negative button only dismisses.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showShareDialog(final Record record) {
		LayoutInflater factory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder = null;
		// API 11 and above get the dark Holo theme; older versions use the default builder, which
		// @TargetApi allows.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		}else{
			builder = new AlertDialog.Builder(this);
		}
		final ShareDialogView shareDialog = (ShareDialogView) factory.inflate(R.layout.share_dialog, null);
		shareDialog.prepare(record.getShared_vk(), record.getShared_fb(), record.getShared_tw());
		builder.setTitle("Рассказать друзьям")
		.setView(shareDialog)
		.setCancelable(false)
		.setNegativeButton("Нет, не надо", null)
		.setPositiveButton("Рассказать", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				Intent i = new Intent(RecordsActivity.this, ShareActivity.class);
				i.putExtra("record", record.getInnerId());
				i.putExtra("share_providers", shareDialog.getProviders());
				RecordsActivity.this.startActivity(i);
				// Finishing removes the list from the back stack, so leaving ShareActivity does
				// not return here.
				RecordsActivity.this.finish();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	
	@Override
	protected void onResume() {
		super.onResume();
		if (adapter != null) {
			try {
				// The collection is refreshed first so recordsForDay in setDate sees records
				// created or finished on other screens.
				ZaldaNiaDAO.getCurrentUser().getRecords().refreshCollection();
			} catch (SQLException e) {

				e.printStackTrace();
			}
			// This also runs on the first resume after onCreate, so the list is queried again
			// right after the constructor's query.
			adapter.setDate(date);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 12 is the request code used when AddRecordActivity is started from the add menu item.
		case 12:
			if (resultCode == RESULT_OK) {
				// The result carries the chosen train's id; 0, the default when the extra is
				// absent, creates nothing.
				Integer train_id = data.getIntExtra("train_id",
						0);
				if (train_id != 0) {
					Train train;
					try {
						train = ZaldaNiaDAO.getHelper().getTrainDao()
								.queryForId(train_id);
						if (train != null) {
							// The new Record copies the train's descriptive fields and keeps
							// train_id as its parent id, so the train serves as a template.
							Record record = new Record();
							record.setName(train.getName());
							record.setComplexcity(train.getComplexcity());
							record.setTarget(train.getTarget());
							record.setGender(train.getGender());
							// A null train delay is stored as 0, the value the approach loop below
							// turns into rest times, e.g. delay 90 gives 90000 ms.
							record.setDelay(
									train.getDelay() == null ? 0 : train
											.getDelay());

							// Ставим флаг модифицированности
							record.setUpdated(true);
							record.setIsActive(train.getIsActive());
							record.setIsConfirmed(train.getIsConfirmed());

							// ставим флаг тренировки
							record.setIsRecord(true);

							// запоминаем id родительской тренировки
							record.setParentId(train_id);

							// задаем дату и время тренировки
							Log.i(TAG, String.valueOf(date));
							// Start date is the shown day; the epoch finish date and zero times
							// are what the list and the click handler read as unfinished.
							record.setStartDate(date);
							record.setFinishDate(new Date(0));
							record.setFinishTime(0);
							record.setStartTime(0);

							// задаем указатель на пользователя
							record.setUser(ZaldaNiaDAO.getCurrentUser());

							// The record is stored first so each ExerciseAtRecord and Approach
							// below points at a saved row.
							record.create();
							if (train.getExercisesAtTrain() != null) {
								for (ExerciseAtTrain exerciseAtTrain : train
										.getExercisesAtTrain()) {
									// One ExerciseAtRecord per train exercise, linked to the same
									// Exercise and to the new record.
									ExerciseAtRecord exerciseAtRecord = new ExerciseAtRecord();
									exerciseAtRecord.setExercise(exerciseAtTrain.getExercise());
									exerciseAtRecord.setRecord(record);
									exerciseAtRecord.create();
									
									// Params and number come from the train's approach, but rest
									// time always comes from the record's delay, seconds turned
									// into milliseconds. A failed approach
									// is logged and skipped, so the record is kept with fewer
									// approaches.
									for (ApproachAtTrain approachAtTrain: exerciseAtTrain.getApproaches()){
										Approach approach = new Approach();
										approach.setParam(approachAtTrain.getParam());
										approach.setParam2(approachAtTrain.getParam2());
										approach.setNumber(approachAtTrain.getNumber());
										approach.setRestTime(record.getDelay().longValue() * 1000L);
										approach.setExerciseAtRecord(exerciseAtRecord);
										try {
											approach.create();
											// Refreshing after each insert keeps the exercise's
											// approach collection in step with the rows just
											// written.
											exerciseAtRecord.refresh();
											exerciseAtRecord.getApproaches().refreshCollection();
										} catch (SQLException e) {
											e.printStackTrace();
										}
									}
								}
							}
							// Reloads the record, its exercises and the user's records; onResume,
							// which follows this callback, then reloads the adapter's list for the
							// day.
							record.refresh();
							record.getExercisesAtTrain()
									.refreshCollection();
							ZaldaNiaDAO.getCurrentUser().getRecords().refreshCollection();
							adapter.notifyDataSetChanged();
							// Starts a sync after the local inserts, with the new record already
							// flagged as updated.
							ZaldaNiaDAO.syncData();
						}
					} catch (SQLException e) {

						e.printStackTrace();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mif = this.getSupportMenuInflater();
		mif.inflate(R.menu.add_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.menu_add:
			try {
				// Refreshed first so trains added since the last load count in the check below.
				ZaldaNiaDAO.getCurrentUser().getTrains()
						.refreshCollection();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			// With no trains there is nothing to copy, so a dialog explains that trains have to be
			// made on the site.
			if (ZaldaNiaDAO.getCurrentUser().getTrains().size() > 0) {
				Intent i = new Intent(this, AddRecordActivity.class);
				startActivityForResult(i, 12);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setTitle("Нет тренировок")
				.setMessage("Для добавления тренировок, нужно составить их на сайте trainingsite.example")
				.setPositiveButton("OK", null);
				AlertDialog dialog = builder.create();
				dialog.show();
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		// Handled items return true; other ids go to the superclass.
		return true;
	}

	/**
	 * Adapter over one day's records of the current user; the list is fetched with recordsForDay
	 * in the constructor and again in setDate, which also redraws.
	 */
	class RecordsAdapter extends BaseAdapter {

		private Date date = null;
		private ArrayList<Record> records = null;

		public RecordsAdapter(Date date) {
			super();
			this.date = date;
			this.records = ZaldaNiaDAO.getCurrentUser().recordsForDay(
					this.date);
		}

		public Date getDate() {
			return date;
		}

		public void setDate(Date date) {
			this.date = date;
			this.records = ZaldaNiaDAO.getCurrentUser().recordsForDay(
					this.date);
			this.notifyDataSetChanged();
		}

		/**
		 * Package-private so the click listener can map a position to its Record.
		 */
		ArrayList<Record> getRecords() {
			return this.records;
		}

		@Override
		public int getCount() {
			return records.size();
		}

		@Override
		public Object getItem(int position) {
			return records.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The local inner id, the same id passed to RecordActivity and ShareActivity.
			return records.get(position).getInnerId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RelativeLayout cell = null;
			// Reuses the recycled row when one is given, otherwise inflates records_list_item.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) RecordsActivity.this
						.getBaseContext().getSystemService(
								Context.LAYOUT_INFLATER_SERVICE);
				cell = (RelativeLayout) inflater.inflate(
						R.layout.records_list_item, null);
			} else {
				cell = (RelativeLayout) convertView;
			}
			
			

			Record record = records.get(position);
			try {
				// Refreshes the record so its finish time and exercises reflect edits from other
				// screens.
				record.refresh();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}


			// Builds a comma-separated list of distinct property values from dictionary id 5
			// across the record's exercises; i counts appended values so ", " goes before each
			// value but the first, e.g. values A, B, A give "A, B".
			StringBuffer buff = new StringBuffer();
			ArrayList<String> names = new ArrayList<String>();
			int i = 0;
			CloseableIterator<ExerciseAtRecord> iterator = record
					.getExercisesAtTrain().closeableIterator();
			while (iterator.hasNext()) {
				ExerciseAtRecord eRc = iterator.next();
				Exercise exercise = eRc.getExercise();
				try {
					exercise.refresh();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				CloseableIterator<Property> propIterator = exercise.getProperties().closeableIterator();
				while(propIterator.hasNext()){
					Property prop = propIterator.next();
					if(prop.getDictvalue().getDictionary().getId()==5){
						if(!names.contains(prop.getDictvalue().getValue())){
							if (i > 0) {
								buff.append(", ");
							}
							names.add(prop.getDictvalue().getValue());
							buff.append(prop.getDictvalue().getValue());
							i++;
						}
					}
				}
				try {
					// Each iterator is closed explicitly to release its database cursor, even
					// though errors are only printed.
					propIterator.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			try {
				iterator.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			((TextView) cell.findViewById(R.id.exercise_count)).setText(String
					.valueOf(record.getExercisesAtTrain().size()));

			((TextView) cell.findViewById(R.id.name)).setText(record.getName());

			((TextView) cell.findViewById(R.id.muscles)).setText(buff
					.toString());

			((TextView) cell.findViewById(R.id.exercises_label))
					.setText(Lexical.declOfNum(record.getExercisesAtTrain()
							.size(), getResources().getStringArray(
							R.array.exercises_numbers)));
			// Indicator colour: green for any finished record; unfinished ones are red when
			// isBeforeDay reports the start date before now, and blue otherwise.
			if (DateUtils.isBeforeDay(record.getStartDate(), new Date())){
				if(record.getFinishTime()>0){
					cell.findViewById(R.id.indicator).setBackgroundResource(R.drawable.calendar_cell_green_background);
				}else{
					cell.findViewById(R.id.indicator).setBackgroundResource(R.drawable.calendar_cell_red_background);
				}
			} else {
				if(record.getFinishTime()>0){
					cell.findViewById(R.id.indicator).setBackgroundResource(R.drawable.calendar_cell_green_background);
				}else{
					cell.findViewById(R.id.indicator).setBackgroundResource(R.drawable.calendar_cell_blue_background);
				}
			}
			// Padding is set after the background because setting a background resource can
			// replace the view's padding.
			cell.findViewById(R.id.indicator).setPadding(15, 15, 15, 15);

			// Logs the finish time and the default time zone's raw offset for each drawn row.
			Log.i(TAG, String.valueOf(record.getFinishTime()));
			Log.i(TAG, String.valueOf(TimeZone.getDefault().getRawOffset()));
			return cell;
		}
	}
}
