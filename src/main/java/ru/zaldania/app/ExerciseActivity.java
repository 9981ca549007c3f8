/*
 * Shows the exercises of one workout record as swipeable pages and runs the workout from start to
 * finish. onCreate loads the record by the id in the intent's "data" bundle, hands the adapter a
 * copy of its exercise collection, and wires the pager, title indicator and buttons; every
 * listener and onActivityResult share the record and adapter fields. The first press of the
 * start/finish button stamps a start time, optionally after approaches are filled in. A later
 * press stamps the finish time, saves everything, syncs and may offer sharing. The add item opens
 * a picker with request code 0, whose result is reconciled with the record's exercises before the
 * pages are rebuilt.
 */
package ru.zaldania.app;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.dao.CloseableIterator;
import com.viewpagerindicator.TitlePageIndicator;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;

import ru.zaldania.R;
import ru.zaldania.component.ExerciseFragment;
import ru.zaldania.component.ShareDialogView;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Exercise;
import ru.zaldania.dataset.entities.ExerciseAtRecord;
import ru.zaldania.dataset.entities.Record;
import ru.zaldania.network.ZaldaNiaAPIClient;
import ru.zaldania.social.ShareActivity;
import ru.zaldania.utils.ArrayUtils;

public class ExerciseActivity extends SherlockFragmentActivity {
	
	/**
	 * Pager adapter over an in-memory list of exercises. The list is a snapshot, so after any
	 * database change the caller must pass a fresh copy through setExercises for the pages to
	 * follow it.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		
		ArrayList<ExerciseAtRecord> exercises = null;

		public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<ExerciseAtRecord> exercises) {
			super(fm);
			this.exercises = exercises;
		}
		
		private ArrayList<ExerciseAtRecord> getExercises() {
			return this.exercises;
		}
		/**
		 * Swapping the list and calling notifyDataSetChanged is how the pages pick up exercises
		 * that were added or deleted elsewhere in this activity.
		 */
		private void setExercises(ArrayList<ExerciseAtRecord> exercises) {
			this.exercises = exercises;
			notifyDataSetChanged();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			String name = this.exercises.get(position).getExercise().getName();
			return name.substring(0, (name.length() < 10 ? name.length() : 10))+"...";
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets a new fragment bound to the exercise at that position. The state
			// adapter may destroy and recreate these fragments as the user swipes.
			return new ExerciseFragment(this.exercises.get(position));
		}

		@Override
		public int getCount() {
			return this.exercises.size();
		}
		
		// Forces every page to be rebuilt when the data set changes
		public int getItemPosition(Object object)
	    {
	        return POSITION_NONE;
	    }

	}
	
	/**
	 * Loaded in onCreate. It stays null when no record matches the id or the query throws, and
	 * then none of the views or listeners are wired and adapter stays null too.
	 */
	Record record = null;
	ScreenSlidePagerAdapter adapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise);
		
		// Both ids are read from the "data" bundle and default to 0 when their key is absent. The
		// bundle itself has to be present in the intent.
		Integer id = getIntent().getBundleExtra("data").getInt("record_id", 0);
		// Inner id of the exercise to open first. If no exercise matches it, the pager starts at
		// page 0.
		final Integer exercise_at_train_id = getIntent().getBundleExtra("data").getInt("id", 0);
		
		final ActionBar ab = getSupportActionBar();
		ab.setIcon(android.R.color.transparent);
		ab.setDisplayHomeAsUpEnabled(true);
		
		try {
			// If queryForId throws, record stays null and nothing below runs. If only refresh
			// throws, the record is kept as it was queried.
			this.record = ZaldaNiaDAO.getHelper().getRecordDao().queryForId(id);
			if (this.record!=null) {
				this.record.refresh();
			}
		} 
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		if (this.record!=null) {
			
			ArrayList<ExerciseAtRecord> exercises = new ArrayList<ExerciseAtRecord>(this.record.getExercisesAtTrain());
			
			// Linear search by inner id; equals compares the Integer values. For example, a wanted
			// id 42 found at position 3 makes page 3 the first one shown.
			int index = 0;
			for (int i=0; i<exercises.size(); i++) {
				if (exercises.get(i).getInnerId().equals(exercise_at_train_id)) {
					index = i;
					break;
				}
			}
			
			this.adapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), exercises);
			final ViewPager pager = (ViewPager) findViewById(R.id.pager);
			pager.setAdapter(this.adapter);
			final TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.titles);
			titleIndicator.setViewPager(pager);
			pager.setCurrentItem(index);
			
			// The listener is set on the indicator, which passes on the pager's events once
			// setViewPager has been called. Any scroll hides the soft keyboard so it does not stay
			// over the next page.
			titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(pager.getWindowToken(), 0);
					
				}
				
				public void onPageScrollStateChanged(int state) {
					
					// Save the current exercise as soon as the user starts dragging
					if (ViewPager.SCROLL_STATE_DRAGGING==state) {
						AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								// Runs off the UI thread. The current item is read when the task
								// runs, not at the moment the drag began.
								adapter.getExercises().get(pager.getCurrentItem()).update();
								return null;
							}
						};
						asyncTask.execute();
					}
					
				}
				
				public void onPageSelected(int position) {}
			});
			
			// A start time above zero means the workout is already running. The button therefore
			// opens in its finish look, the same look that is applied when the user starts the
			// workout.
			if (this.record.getStartTime() > 0) {
				findViewById(R.id.activate_train_button).setBackgroundResource(R.drawable.light_button_background);
				((TextView)findViewById(R.id.activate_train_button)).setText(R.string.record_activity_finish_train_button);
				findViewById(R.id.activate_train_button).setPadding(35,0,0,0);
			}
			findViewById(R.id.activate_train_button).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					
					// The button toggles on the record's start time. A value of 0 means not
					// started, so the press starts the workout; any value above zero means the
					// press finishes it.
					if (record.getStartTime() > 0) {
						
						// Finishing with no exercises is refused with a toast. Otherwise the
						// finish time is stamped, and the record and each exercise are saved
						// before the sync begins.
						if (adapter.getExercises().size() > 0) {
							record.setFinishTime(new Date().getTime());
							record.update();
							
							for (ExerciseAtRecord ear : adapter.getExercises()) {
								ear.update();
							}
							
							// The sync listener only reloads local data when the sync finishes;
							// progress and failure are ignored. The share dialog below does not
							// wait for the sync.
							ZaldaNiaDAO.syncData(new ZaldaNiaDAO.OperationListener() {
								
								public void onProgress(int percent, String message) {}
								public void onFinish() {
									
									ZaldaNiaDAO.updateData();
									
								}
							
								public void onFailure(Throwable e) {}
							});
							
							// The share dialog is offered only when the API host is reachable.
							// Either of its buttons closes this activity.
							if (ZaldaNiaAPIClient.isReachable()) {
								showShareDialog();
							}
						}
						else {
							Toast.makeText(ExerciseActivity.this, "Нет упражнений", Toast.LENGTH_SHORT).show();
						}
						
					}
					else {
						findViewById(R.id.activate_train_button).setBackgroundResource(R.drawable.light_button_background);
						((TextView)findViewById(R.id.activate_train_button)).setText(R.string.record_activity_finish_train_button);
						findViewById(R.id.activate_train_button).setPadding(35,0,0,0);
						
						SharedPreferences settings = getSharedPreferences("zaldania", Context.MODE_PRIVATE);
						// Auto-fill is on when the profile's exercise-history flag is true. A null
						// profile, a null flag or a false flag falls through to the stored
						// "exercise_history" preference, which defaults to false.
						boolean autoapproaches = ((ZaldaNiaDAO.getCurrentUser().getProfile()!=null && ZaldaNiaDAO.getCurrentUser().getProfile().getExerciseHistory()!=null && ZaldaNiaDAO.getCurrentUser().getProfile().getExerciseHistory()) ||  settings.getBoolean("exercise_history", false)); 
						
						if (autoapproaches) {
							final ProgressDialog pd;
							
							// The dark holo theme constant exists from Honeycomb on, so older
							// systems get the default dialog.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
								pd = new ProgressDialog(ExerciseActivity.this, ProgressDialog.THEME_HOLO_DARK);
						    else
						        pd = new ProgressDialog(ExerciseActivity.this);
							
							pd.setMessage("Автоподбор подходов");
							pd.setIndeterminate(true);
							pd.setCancelable(false);
							pd.show();
							
							// The start time is stamped only after replaceApproaches reports back.
							// The pages are then rebuilt from the record's collection so they show
							// the filled-in approaches.
							ZaldaNiaDAO.replaceApproaches(record, new ZaldaNiaDAO.OperationListener() {
								
								public void onProgress(int percent, String message) {}
								
								public void onFinish() {
									pd.dismiss();
									
									record.setStartTime(new Date().getTime());
									record.update();
									ZaldaNiaDAO.updateData();
									
									ArrayList<ExerciseAtRecord> exercises = new ArrayList<ExerciseAtRecord>(record.getExercisesAtTrain());
									
									adapter.setExercises(exercises);
								}
								
								// A failure ends as a finish does: the dialog closes and the start is saved.
								public void onFailure(Throwable e) { onFinish(); }
							});
						}
						else {
							// Without auto-fill, the start is stamped at once and the pages are
							// left as they are.
							record.setStartTime(new Date().getTime());
							record.update();
							ZaldaNiaDAO.updateData();
						}
					}
					
				}
			});
			
			findViewById(R.id.delete_exercise_button).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					
					// With no exercise left there is nothing to delete.
					if (adapter.getCount() == 0)
						return;
					
					AlertDialog.Builder builder = new AlertDialog.Builder(ExerciseActivity.this);
					AlertDialog dialog;
					builder.setTitle("Удаление").setMessage("Действительно хотите удалить упражнение?")
							.setPositiveButton("Да", new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int id) {
									
									try {
										// The exercise on the current page is the one removed. If
										// it has a non-null id, it is first passed to trashEntity
										// under "exerciseattrain", and then the local row is
										// deleted.
										ExerciseAtRecord exerciseAtRecord = adapter.getExercises().get(pager.getCurrentItem());
										if (exerciseAtRecord.getId()!=null) {
											ZaldaNiaDAO.trashEntity("exerciseattrain", exerciseAtRecord.getId());
										}
										exerciseAtRecord.delete();
										// Reloading the collection keeps the deleted exercise out
										// of the snapshot made below.
										record.getExercisesAtTrain().refreshCollection();
									} 
									catch (SQLException e) {
										e.printStackTrace();
									}
									
									ArrayList<ExerciseAtRecord> exercises = new ArrayList<ExerciseAtRecord>(record.getExercisesAtTrain());
									
									adapter.setExercises(exercises);
									// The indicator is notified on its own so that its titles
									// follow the shorter list.
									titleIndicator.notifyDataSetChanged();
								}
							}).setNegativeButton("Нет", new DialogInterface.OnClickListener() {
								
								public void onClick(DialogInterface dialog, int id) {}
							});
					
					dialog = builder.create();
					dialog.show();
					
				}
			});
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Supplies the add item that onOptionsItemSelected handles.
		getSupportMenuInflater().inflate(R.menu.add_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Request code 0 is the exercise picker started from the add item. A cancelled picker
		// changes nothing.
		if (requestCode==0 && resultCode==RESULT_OK) {
			ArrayList<ExerciseAtRecord> needToAuto = new ArrayList<ExerciseAtRecord>();
			// Holds the Exercise ids chosen in the picker, not ExerciseAtRecord ids.
			ArrayList<Integer> ids = ArrayUtils.intsToArrayList(data.getBundleExtra("data").getIntArray("ids"));
			
			CloseableIterator<ExerciseAtRecord> iterator = this.record.getExercisesAtTrain().closeableIterator();
			
			// Drop exercises that were deselected; the ones left in ids are new
			while (iterator.hasNext()) {
				ExerciseAtRecord exerciseAtRecord = iterator.next();
				Exercise exercise = exerciseAtRecord.getExercise();
				
				// An existing exercise whose Exercise id is not among the chosen ids is deleted
				// locally. If it has a non-null id, it is also passed to trashEntity.
				if (!ids.contains(exercise.getId())) {
					try {
						if (exerciseAtRecord.getId()!=null) {
							ZaldaNiaDAO.trashEntity("exerciseattrain", exerciseAtRecord.getId());
						}
						exerciseAtRecord.delete();
					} 
					catch (SQLException e) {
						e.printStackTrace();
					}
				}
				else {
					ids.remove(exercise.getId());
				}
				
			}
			
			try {
				// The iterator holds an open database cursor, so it is closed once the loop is
				// done.
				iterator.close();
			} 
			catch (SQLException e) {
				e.printStackTrace();
			}
			
			// Each id still in the list gets a new ExerciseAtRecord for that Exercise, created on
			// this record.
			for (Integer id : ids) {
				
				Exercise exercise = null;
				
				try {
					// If the lookup throws, exercise stays null and the new row is still created
					// with that null.
					exercise = ZaldaNiaDAO.getHelper().getExerciseDao().queryForId(id);
				} 
				catch (SQLException e) {
					e.printStackTrace();
				}
				
				ExerciseAtRecord exerciseAtRecord = new ExerciseAtRecord();
				exerciseAtRecord.setExercise(exercise);
				// The order starts at 1E08 for the insert. Once create and refresh have filled in
				// the inner id, the order is set to that id; for example, inner id 57 gives order
				// 57.0.
				exerciseAtRecord.setOrder(1E08);
				exerciseAtRecord.setRecord(this.record);
				
				exerciseAtRecord.create();
				
				try {
					exerciseAtRecord.refresh();
				} 
				catch (SQLException e) {
					e.printStackTrace();
				}
				
				exerciseAtRecord.setOrder((double) exerciseAtRecord.getInnerId());
				
				try {
					exerciseAtRecord.refresh();
				} 
				catch (SQLException e) {
					e.printStackTrace();
				}
				
				exerciseAtRecord.setOrder((double) exerciseAtRecord.getInnerId());
				
				// Only the newly created exercises are collected for the approach fill below.
				needToAuto.add(exerciseAtRecord);
				
			}
			
			SharedPreferences settings = getSharedPreferences("zaldania", Context.MODE_PRIVATE);
			// Here auto-fill also needs a running workout, meaning a start time above zero.
			// Otherwise the pages are only rebuilt.
			boolean autoapproaches = ((ZaldaNiaDAO.getCurrentUser().getProfile()!=null && ZaldaNiaDAO.getCurrentUser().getProfile().getExerciseHistory()!=null && ZaldaNiaDAO.getCurrentUser().getProfile().getExerciseHistory()) ||  settings.getBoolean("exercise_history", false))
			&& this.record.getStartTime() > 0; 
			
			if (autoapproaches) {
				final ProgressDialog pd;
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					pd = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
			    else
			        pd = new ProgressDialog(this);
				
				pd.setMessage("Автоподбор подходов");
				pd.setIndeterminate(true);
				pd.setCancelable(false);
				pd.show();
				
				// Only the new exercises get approaches. Afterwards the record's collection is
				// reloaded so the pages include them.
				ZaldaNiaDAO.replaceApproachesAtExercise(needToAuto, new ZaldaNiaDAO.OperationListener() {
					
					public void onProgress(int percent, String message) {}
					
					public void onFinish() {
						pd.dismiss();
						
						try {
							record.getExercisesAtTrain().refreshCollection();
						} 
						catch (SQLException e) {
							e.printStackTrace();
						}
						
						ArrayList<ExerciseAtRecord> exercises = new ArrayList<ExerciseAtRecord>(record.getExercisesAtTrain());
						adapter.setExercises(exercises);
						
						TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.titles);
						titleIndicator.notifyDataSetChanged();
					}
					
					// A failure ends as a finish does: the dialog closes and the list is rebuilt.
					public void onFailure(Throwable e) { onFinish(); }
				});
				
			}
			else {
				
				try {
					// Reloading the collection before copying it makes the pages show both the
					// deletions and the additions above.
					record.getExercisesAtTrain().refreshCollection();
				} 
				catch (SQLException e) {
					e.printStackTrace();
				}
				
				adapter.setExercises(new ArrayList<ExerciseAtRecord>(record.getExercisesAtTrain()));
				
				TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.titles);
				titleIndicator.notifyDataSetChanged();
			}
			
			
		}
		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showShareDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		AlertDialog.Builder builder;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
	    else
	        builder = new AlertDialog.Builder(this);
		
		final ShareDialogView shareDialog = (ShareDialogView)inflater.inflate(R.layout.share_dialog, null);
		builder.setTitle("Рассказать друзьям")
		.setView(shareDialog)
		.setCancelable(false)
		.setNegativeButton("Нет, не надо", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialogInterface, int i)
				{
					finish();
				}
			})
		.setPositiveButton("Рассказать", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialogInterface, int i)
			{
				Intent intent = new Intent(ExerciseActivity.this, ShareActivity.class);
				intent.putExtra("record", record.getInnerId());
				intent.putExtra("share_providers", shareDialog.getProviders());
				startActivity(intent);
				finish();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
	    switch (item.getItemId()) {
	    
	    	// The up arrow enabled in onCreate simply closes this activity.
	    	case android.R.id.home:
		        finish();
		        ret = true;
		      break;
		      
	        case R.id.menu_add:
	        	
	        	// Collects the Exercise ids already in the record and hands them to the picker.
	        	// The picker's choice comes back to onActivityResult under request code 0.
	        	ArrayList<Integer> ids = new ArrayList<Integer>();
				
				CloseableIterator<ExerciseAtRecord> iterator = this.record.getExercisesAtTrain().closeableIterator();
				
				while (iterator.hasNext()) {
					ExerciseAtRecord exerciseAtRecord = iterator.next();
					Exercise exercise = exerciseAtRecord.getExercise();
					ids.add(exercise.getId());
				}
				
				try {
					iterator.close();
				} 
				catch (SQLException e) {
					e.printStackTrace();
				}
	        	
	        	Intent intent = new Intent(this, ExercisesActivity.class);
	    		Bundle bundle = new Bundle();
	    		bundle.putIntArray("ids", ArrayUtils.arrayListToInts(ids));
	    		intent.putExtra("data", bundle);
	    		startActivityForResult(intent, 0);
	    		
	    		ret = true;
	    	  break;
	      default:
	    	  ret = super.onOptionsItemSelected(item);
	      break;
	    }
	    return ret;
	}
}
