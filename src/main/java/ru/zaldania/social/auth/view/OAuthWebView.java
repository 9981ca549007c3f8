package ru.zaldania.social.auth.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.springframework.social.connect.Connection;

import ru.zaldania.social.SocialManager;

/**
 * A login page of a social network. The redirect to callbackUrl is caught here and handed to
 * onCallback; network calls run off the main thread through inBackground, and their outcome
 * reaches succeed or fail on it.
 */
@SuppressLint({"ViewConstructor", "SetJavaScriptEnabled"})
abstract class OAuthWebView extends WebView {

    interface Step {
        void run() throws Exception;
    }

    private final String callbackUrl;

    OAuthWebView(Context context, String callbackUrl) {
        super(context);
        this.callbackUrl = callbackUrl;
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(OAuthWebView.this.callbackUrl)) {
                    onCallback(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The network's answer on the callback URL: an authorization or a refusal.
     */
    protected abstract void onCallback(Uri callback);

    protected abstract void succeed();

    protected abstract void fail(String error);

    /**
     * Runs step off the main thread; without an exception then is run on the main thread,
     * otherwise fail gets the reason.
     */
    protected void inBackground(final Step step, final Runnable then) {
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    step.run();
                    return null;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
                if (error == null) {
                    then.run();
                } else {
                    fail("Не удалось войти: " + error.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Keeps the new connection; the view is shown only while its network has none.
     */
    protected static void save(Connection<?> connection) {
        SocialManager.getConectionRepository().addConnection(connection);
    }

    protected final Runnable success = new Runnable() {
        @Override
        public void run() {
            succeed();
        }
    };
}
