/*
 * Shows one exercise, chosen by the id in the intent's "data" bundle: its name, a comma-separated
 * muscle list built from its properties, its HTML description in a WebView, two photos fetched
 * over HTTP, and a button that opens its video. If no exercise matches or the query throws, the
 * views stay unfilled and only the up arrow works.
 */
package ru.zaldania.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.j256.ormlite.dao.CloseableIterator;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.sql.SQLException;
import java.util.ArrayList;

import ru.zaldania.R;
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.dataset.entities.Exercise;
import ru.zaldania.dataset.entities.Property;

public class ExerciseDetailsActivity extends SherlockActivity {

	private Exercise exercise = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_details);
		
		final ActionBar ab = getSupportActionBar();
		ab.setIcon(android.R.color.transparent);
		ab.setDisplayHomeAsUpEnabled(true);
		
		// getInt returns 0 when the key is missing.
		int id = getIntent().getBundleExtra("data").getInt("id");
		
		try {
			this.exercise = ZaldaNiaDAO.getHelper().getExerciseDao().queryForId(id);
			if (this.exercise!=null) {
				this.exercise.refresh();
			}
		} 
		catch (SQLException e) {
			e.printStackTrace();
		}
		
		if (this.exercise!=null) {
			
			StringBuffer muscles_buffer = new StringBuffer();
			// The list remembers values already shown, so each value appears once. The separator
			// goes before every value except the first; for example, values A, B, A give "A, B".
			ArrayList<String> muscles = new ArrayList<String>();
			int muscles_count = 0;
			
			// Collect distinct values from dictionary 5 as the muscle list
			CloseableIterator<Property> propertyIterator = this.exercise.getProperties().closeableIterator();
			while (propertyIterator.hasNext()) {
				Property property = propertyIterator.next();
				if (property.getDictvalue().getDictionary().getId() == 5 && !muscles.contains(property.getDictvalue().getValue())) {
					if (muscles_count > 0) {
						muscles_buffer.append(", ");
					}
					muscles.add(property.getDictvalue().getValue());
					muscles_buffer.append(property.getDictvalue().getValue());
					muscles_count++;
				}
			}
			
			try {
				// The iterator holds an open database cursor, so it is closed after the loop.
				propertyIterator.close();
			} 
			catch (SQLException e) {
				e.printStackTrace();
			}
			
			((TextView)findViewById(R.id.title)).setText(this.exercise.getName());
			((TextView)findViewById(R.id.muscles)).setText(muscles_buffer.toString());
			((WebView)findViewById(R.id.description)).loadData(html(this.exercise.getDescription()), "text/html; charset=UTF-8", null);
			// The stored photo names are appended to a fixed images path, and UrlImageViewHelper
			// loads the results into the two views.
			UrlImageViewHelper.setUrlDrawable((ImageView)findViewById(R.id.photo1), "http://app-host.example/images/"+this.exercise.getPhoto1());
			UrlImageViewHelper.setUrlDrawable((ImageView)findViewById(R.id.photo2), "http://app-host.example/images/"+this.exercise.getPhoto2());
			
			findViewById(R.id.video_button).setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					
					// The video address is opened with "?loop=1" appended, by whatever app handles
					// ACTION_VIEW for it.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(exercise.getVideo()+"?loop=1"));
					startActivity(intent);
					
				}
				
			});
		}
		
	}
	
	/**
	 * Wraps the text in a minimal UTF-8 page. The text is inserted as it is, so any markup in the
	 * description is rendered.
	 */
	private String html(String text) {
		return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"/><title></title></head><body>"+text+"</body></html>";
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
	      
	      default:
	    	  ret = super.onOptionsItemSelected(item);
	      break;
	    }
	    return ret;
	}

}
