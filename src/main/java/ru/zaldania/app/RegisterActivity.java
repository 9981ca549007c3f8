/*
 * Registration screen that sends the entered username and password to ZaldaNiaAPIClient.register
 * and shows server errors under the form. The register button and the keyboard's Done action on
 * the password field both call register, which hides the keyboard and shows a progress dialog
 * until one of the response callbacks dismisses it. The forgot-password button only closes the
 * screen, and any focus change on the password field blanks the error line.
 */
package ru.zaldania.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zaldania.R;
import ru.zaldania.network.ZaldaNiaAPIClient;

public class RegisterActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_screen);
		findViewById(R.id.register_button)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						register();
					};
				});
		findViewById(R.id.forgot_password_button).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// Gaining or losing focus both reset the error text to a single space.
		findViewById(R.id.password_field).setOnFocusChangeListener(
				new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						((TextView) findViewById(R.id.error_message))
								.setText(" ");
					}
				});

		((TextView) findViewById(R.id.password_field))
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView textView, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// Only IME_ACTION_DONE is consumed; other actions return false and keep
						// the default handling.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							register();
							handled = true;
						}
						return handled;
					}
				});
	}

	/**
	 * Hides the keyboard, shows an indeterminate progress dialog and sends the request; each of
	 * the three callbacks dismisses the dialog.
	 */
	private void register() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				findViewById(R.id.password_field).getWindowToken(), 0);
		final ProgressDialog pd;
		// API 11 and above get the light Holo theme; older versions use the default dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			pd = new ProgressDialog(this, ProgressDialog.THEME_HOLO_LIGHT);
		} else {

			pd = new ProgressDialog(this);
		}
		pd.setMessage("Please wait");
		pd.setIndeterminate(true);
		pd.show();

		ZaldaNiaAPIClient.register(
				((TextView) findViewById(R.id.username_field)).getText()
						.toString(),
				((TextView) findViewById(R.id.password_field)).getText()
						.toString(), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						// On success only the dialog closes; the screen stays open with its
						// fields.
						pd.dismiss();
					}

					@Override
					public void onFailure(Throwable e, JSONObject response) {
						pd.dismiss();
						// Shows the server's "description" text. If that key or the body is absent,
						// the error line keeps its previous text.
						if (response != null)
						try {
							String message = response.getString("description");
							((TextView) findViewById(R.id.error_message))
									.setText(message);
						} catch (JSONException e1) {

						}
					}

					// A body that is not JSON, such as an error page, shows the exception's message.
					@Override
					public void onFailure(Throwable error, String content) {
						pd.dismiss();
						((TextView) findViewById(R.id.error_message))
								.setText(error.getLocalizedMessage());
					}
				});
		
	}

}
