/*
 * Asks the server to recover a password for the entered username. The register_button view and the
 * keyboard Done action both call recover(). recover() checks reachability, hides the keyboard,
 * shows a progress dialog and sends the username through ZaldaNiaAPIClient.recover. Its response
 * handler closes the dialog and writes any error text into error_message. Any focus change on the
 * username field clears that text, and forgot_password_button simply closes the screen.
 */
package ru.zaldania.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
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

public class ForgotPasswordActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_forgot_password_screen);

		findViewById(R.id.register_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						recover();
					}

				});

		findViewById(R.id.forgot_password_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.username_field).setOnFocusChangeListener(
				new View.OnFocusChangeListener() {

					// hasFocus is not checked, so the message is cleared both when the field gains
					// focus and when it loses it.
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						((TextView) findViewById(R.id.error_message))
								.setText(" ");
					}
				});

		((TextView) findViewById(R.id.username_field))
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Only the Done action starts recovery and consumes the event; any other
						// action returns false so default handling goes on.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							recover();
							return true;
						}
						return false;
					}
				});

	}

	private void recover() {

		// When the server is unreachable, checkConnection shows its alert and nothing else
		// happens.
		if (checkConnection()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					findViewById(R.id.username_field).getWindowToken(), 0);

			final ProgressDialog pd;
			// The themed constructor exists from Honeycomb on; older devices get the default
			// dialog.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				pd = new ProgressDialog(this,
						ProgressDialog.THEME_HOLO_LIGHT);
			} else {
				pd = new ProgressDialog(this);
			}
			pd.setMessage("Востановление пароля");
			pd.setIndeterminate(true);
			pd.show();

			ZaldaNiaAPIClient.recover(
					((TextView) findViewById(R.id.username_field)).getText()
							.toString(), new JsonHttpResponseHandler() {

						// On success the response is logged with an indent of 2 and the dialog
						// closed, and the screen stays open.
						@Override
						public void onSuccess(JSONObject response) {
							try {
								Log.i("", response.toString(2));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							pd.dismiss();
						}

						@Override
						public void onFailure(Throwable e, JSONObject response) {
							// The dialog is dismissed first, so it closes even if parsing fails. A
							// message appears here only when the failure carries a JSON body.
							pd.dismiss();
							// A JSON body without a "description" key throws JSONException, which
							// is logged and leaves the shown message unchanged.
							try {
								if (response != null) {
									String description = response
											.getString("description");
									((TextView) findViewById(R.id.error_message))
											.setText(description);
								}
								Log.i("", "Error");
							} catch (JSONException e1) {
								e1.printStackTrace();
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

	/**
	 * Returns false and shows an error alert when ZaldaNiaAPIClient.isReachable reports no
	 * connection; the annotation covers the holo theme constant, which is used only behind the
	 * version check.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean checkConnection() {

		if (!ZaldaNiaAPIClient.isReachable()) {
			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				builder = new AlertDialog.Builder(this,
						AlertDialog.THEME_HOLO_DARK);
			} else {
				builder = new AlertDialog.Builder(this);
			}
			builder.setTitle("Ошибка")
					.setMessage("Необходимо соединение с интернетом")
					.setPositiveButton("OK", null).create().show();
			return false;
		}
		return true;
	}
}
