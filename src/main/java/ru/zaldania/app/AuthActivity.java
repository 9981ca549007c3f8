/*
 * Login and registration screen. Both actions first call checkConnection, which shows an error
 * dialog when the API host can't be reached. They then hide the keyboard, show a progress dialog
 * and send the username and password fields asynchronously through ZaldaNiaAPIClient. A successful
 * login stores the user with ZaldaNiaDAO, saves "user_id" in the "zaldania" preferences, opens
 * SplashScreenActivity and finishes. A successful registration calls auth() again with the same
 * field text. Errors appear in the error_message view, and JSON errors also switch both field
 * icons to error versions until either field changes focus.
 */
package ru.zaldania.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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
import ru.zaldania.dataset.ZaldaNiaDAO;
import ru.zaldania.network.ZaldaNiaAPIClient;

public class AuthActivity extends Activity {

    /**
     * Used by the String callbacks, while the JSON callbacks in auth() log under the class name.
     */
    private static final String TAG = "AuthActivity";

    /**
	 * Called when the activity is first created.
     * @param savedInstanceState - e.g. when you rotate device. Not used here yet
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_auth_screen);
		// по нажатию кнопки регистрации
		findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				register();
			}
		});
		// по нажатию кнопки забытого пароля
		findViewById(R.id.message).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The auth screen isn't finished, so Back from the forgot-password screen returns
				// here.
				Intent intent = new Intent(AuthActivity.this, ForgotPasswordActivity.class);
				startActivity(intent);
			}
		});

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                auth();
            }
        });

		// при смене фокуса сбрасываем сообщение об ошибке и иконки полей
		findViewById(R.id.password_field).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			// hasFocus is not checked, so the reset runs both when the field gains focus and when
			// it loses it.
			@Override
  			public void onFocusChange(View v, boolean hasFocus) {
                ((TextView)findViewById(R.id.error_message)).setText(" ");
    			Drawable icon_lock = getResources().getDrawable(R.drawable.icon_lock);
    			((TextView)findViewById(R.id.password_field)).setCompoundDrawablesWithIntrinsicBounds(icon_lock, null, null, null);
    			Drawable icon_user = getResources().getDrawable(R.drawable.icon_user);
    			((TextView)findViewById(R.id.username_field)).setCompoundDrawablesWithIntrinsicBounds(icon_user, null, null, null);
 			}
		});
		
		// Same reset as for the password field, so a focus change on either field clears the error
		// state.
		findViewById(R.id.username_field).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
  			public void onFocusChange(View v, boolean hasFocus) {
                ((TextView)findViewById(R.id.error_message)).setText(" ");
    			Drawable icon_lock = getResources().getDrawable(R.drawable.icon_lock);
    			((TextView)findViewById(R.id.password_field)).setCompoundDrawablesWithIntrinsicBounds(icon_lock, null, null, null);
    			Drawable icon_user = getResources().getDrawable(R.drawable.icon_user);
    			((TextView)findViewById(R.id.username_field)).setCompoundDrawablesWithIntrinsicBounds(icon_user, null, null, null);
 			}
		});

        ((TextView)findViewById(R.id.password_field)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action starts login. Returning false for any other action leaves
                // it to the default handling.
                boolean result = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    auth();
                    result = true;
                }
                return result;
            }
        });
    }
    /**
     * Handler authentication inputs
     */
	private void auth() {
        // When the host can't be reached, checkConnection has already shown its dialog and nothing
        // else happens.
        if (checkConnection()) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // Either field's window token would do. The password field's is used to close the
            // keyboard before the dialog appears.
            imm.hideSoftInputFromWindow(findViewById(R.id.password_field).getWindowToken(), 0);

            // The themed ProgressDialog constructor exists only from API 11, so older devices get
            // the default style.
            final ProgressDialog pd = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK) : new ProgressDialog(this);
            pd.setMessage("Авторизация");
            pd.setIndeterminate(true);
            // Not cancelable, so only the response callbacks below can close it, and each of them
            // dismisses it first.
            pd.setCancelable(false);
            pd.show();

            // The field text is read at call time, so edits made while the request runs don't
            // affect it.
            ZaldaNiaAPIClient.auth(
                ((TextView)findViewById(R.id.username_field)).getText().toString(),
                ((TextView)findViewById(R.id.password_field)).getText().toString(),
                new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    pd.dismiss();
                    try {
                        // Expects an integer "user_id" and a "profile" object. If either is
                        // missing, the JSONException is only logged and the user stays on this
                        // screen with no message shown.
                        int id = jsonObject.getInt("user_id");
                        // Must run before the log line below, which reads the current user back
                        // from ZaldaNiaDAO.
                        ZaldaNiaDAO.setCurrentUser(id, jsonObject.getJSONObject("profile"));

                        Log.i(AuthActivity.class.getName(), String.valueOf(ZaldaNiaDAO.getCurrentUser().getId()));
                        // store user_id
                        SharedPreferences settings = getSharedPreferences("zaldania", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("user_id", id);
                        // commit writes synchronously, so the id is stored before the next
                        // activity starts.
                        editor.commit();

                        // finish removes the login screen from the back stack, so Back from the
                        // next screen doesn't return here.
                        startActivity(new Intent(AuthActivity.this, SplashScreenActivity.class));
                        finish();
                    } catch (JSONException e) {
                        Log.i(AuthActivity.class.getName(), e.getLocalizedMessage());
                    }
                }

                // The error body's "description" is shown, and both fields switch to error icons
                // until either field gains focus again. A failure without a body, such as a server
                // that can't be reached, only closes the dialog.
                @Override
                public void onFailure(Throwable e, JSONObject errorResponse) {
                    pd.dismiss();
                    // The unbraced if covers the whole try statement, so a null error body skips
                    // both the message and the icon change.
                    if(errorResponse != null)
                    try {
                        String description = errorResponse.getString("description");
                        ((TextView)findViewById(R.id.error_message)).setText(description);
                        Drawable icon_lock_error = getResources().getDrawable(R.drawable.icon_lock_error);
                        ((TextView)findViewById(R.id.password_field)).setCompoundDrawablesWithIntrinsicBounds(icon_lock_error, null, null, null);
                        Drawable icon_user_error = getResources().getDrawable(R.drawable.icon_user_error);
                        ((TextView)findViewById(R.id.username_field)).setCompoundDrawablesWithIntrinsicBounds(icon_user_error, null, null, null);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // The String overloads receive responses that are not JSON. A success here is only
                // logged and the dialog closed.
                @Override
                public void onSuccess(String statusResponse) {
                    pd.dismiss();
                    Log.d(TAG, "onStart [" + statusResponse + "]");
                }

                // Non-JSON errors show the exception's message in place of a server description.
                @Override
                public void onFailure(Throwable error, String content) {
                    pd.dismiss();
                    Log.d(TAG, "onFailure [" + error.getLocalizedMessage() + "] ");
                    ((TextView)findViewById(R.id.error_message)).setText(error.getLocalizedMessage());
                }
            });
        }
	}
    /**
     * Handler registration inputs
     */
	private void register() {
		if(checkConnection())
		{
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(R.id.password_field).getWindowToken(), 0);

            // Unlike the login dialog, this one keeps the default cancelable setting, so Back can
            // close it.
            final ProgressDialog pd = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK) : new ProgressDialog(this);
            pd.setMessage("Регистрация");
            pd.setIndeterminate(true);
            pd.show();
			
			ZaldaNiaAPIClient.register(
				((TextView)findViewById(R.id.username_field)).getText().toString(), 
				((TextView)findViewById(R.id.password_field)).getText().toString(), 
				new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject jsonObject) {
					// auth() checks the connection again, opens its own dialog and logs in with
					// the same field text, so a successful registration leads straight to login.
					auth();
                    pd.dismiss();
				}
				
				@Override
				public void onFailure(Throwable e, JSONObject errorResponse) {
                    pd.dismiss();
					// A JSON error body gets the same treatment as a failed login: its
					// "description" is shown and both icons switch to error versions.
					if(errorResponse != null)
						try {
							String description = errorResponse.getString("description");
							((TextView)findViewById(R.id.error_message)).setText(description);
							Drawable icon_lock_error = getResources().getDrawable(R.drawable.icon_lock_error);
							((TextView)findViewById(R.id.password_field)).setCompoundDrawablesWithIntrinsicBounds(icon_lock_error, null, null, null);
							Drawable icon_user_error = getResources().getDrawable(R.drawable.icon_user_error);
			    			((TextView)findViewById(R.id.username_field)).setCompoundDrawablesWithIntrinsicBounds(icon_user_error, null, null, null);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
				}
				@Override
		        public void onSuccess(String statusResponse) {
		            // A non-JSON success body is only logged here.
		            Log.d(TAG, "onStart [" + statusResponse + "]");
		        }

		        @Override
		        public void onFailure(Throwable error, String content) {
                    // Shows the exception's message in place of a server description.
                    pd.dismiss();
		            Log.d(TAG, "onFailure [" + error.getLocalizedMessage() + "] ");
		            ((TextView)findViewById(R.id.error_message)).setText(error.getLocalizedMessage());
		        }
			});
		}
	}
	/**
	 * Check connection before registration or login
	 */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private boolean checkConnection() {
        // Called on the calling thread, and its result is returned unchanged.
        boolean result = ZaldaNiaAPIClient.isReachable();
        if (!result) {
            // AlertDialog.Builder with a theme argument exists only from API 11, which is the
            // reason for the SDK check and @TargetApi.
            AlertDialog.Builder ad = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK) : new AlertDialog.Builder(this);//create a new AlertDialog Builder
            ad.setTitle("Ошибка");
            ad.setMessage("Необходимо соединение с интернетом");
            // A null listener means OK only closes the dialog, and the user can retry with the
            // same fields.
            ad.setPositiveButton("OK", null);
            ad.create().show();
        }

		return result;
	}
}
