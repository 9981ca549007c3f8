/*
 * Startup screen that routes by the user id saved in the "zaldania" preferences. With no saved id
 * it opens AuthActivity. Otherwise it sets that id as the current user, requests the profile to
 * copy its exercise_history flag into the local profile and the preferences, and fetches metadata,
 * opening CalendarActivity when that fetch finishes or fails. The profile request is not awaited,
 * so the calendar may open before it answers.
 */
package ru.zaldania.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zaldania.R;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.network.ZaldaNiaAPIClient;

@SuppressWarnings("deprecation")
public class SplashScreenActivity extends Activity {

	/**
	 * Set before the requests start so the startup work runs once for this instance.
	 */
	private Boolean process = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		
		final SharedPreferences settings = getSharedPreferences("zaldania", Context.MODE_PRIVATE);
		// An id of 0 stands for no logged-in user.
		if(settings.getInt("user_id", 0)!=0){
			if(!process){
				ZaldaNiaDAO.setCurrentUser(settings.getInt("user_id", 0));
				process = true;
				ZaldaNiaAPIClient.getEntity("profile", new JsonHttpResponseHandler(){
					
					// Failed profile requests are ignored; the stored flag keeps its earlier
					// value.
					@Override
					public void onFailure(Throwable exception, String response) {
					}

					@Override
					public void onFailure(Throwable e, JSONObject response) {
					}

					@Override
					public void onSuccess(JSONObject response) {
						try {
							// exercise_history arrives as an integer and only 1 counts as true; a
							// missing key or database error is logged and leaves earlier values.
							ZaldaNiaDAO.getCurrentUser().getProfile().setExerciseHistory(response.getInt("exercise_history")==1);
							ZaldaNiaDAO.getCurrentUser().getProfile().update();
							SharedPreferences.Editor editor = settings.edit();
							editor.putBoolean("exercise_history", response.getInt("exercise_history")==1);
							editor.commit();
						} catch (JSONException e) {
							Log.i(SplashScreenActivity.class.getName(), e.getLocalizedMessage());
						} catch (SQLException e){
							Log.i(SplashScreenActivity.class.getName(), e.getLocalizedMessage());
						}
						
					}

					@Override
					public void onSuccess(String response) {
					}
					
				});
				
				// Finish and failure both open the calendar, so a failed metadata fetch does not
				// block startup.
				ZaldaNiaDAO.fetchMeta(new ZaldaNiaDAO.OperationListener() {
					@Override
					public void onFinish() {
						startActivity(new Intent(SplashScreenActivity.this, CalendarActivity.class));
						SplashScreenActivity.this.finish();
					}

					// Progress labels from the fetch are shown under the splash; the percent is
					// not used.
					@Override
					public void onProgress(int percent, String label) {
						((TextView)findViewById(R.id.progress_label)).setText(label);
					}

					@Override
					public void onFailure(Throwable exception) {
						startActivity(new Intent(SplashScreenActivity.this, CalendarActivity.class));
						SplashScreenActivity.this.finish();
					}
				});
			}
		}else{
			startActivity(new Intent(SplashScreenActivity.this, AuthActivity.class));
			SplashScreenActivity.this.finish();
		}
		
	}

}
