/*
 * Shows Facebook's OAuth 2 authorize page asking for publish_actions and reports the outcome to
 * the listener given at construction. The code is caught on the login_success redirect URL.
 */
package ru.zaldania.social.auth.view;

import android.annotation.SuppressLint;
import android.content.Context;

import ru.zaldania.social.SocialManager;

/**
 * Facebook's login page; on success the connection is in SocialManager's repository.
 */
@SuppressLint("ViewConstructor")
public class FacebookWebView extends OAuth2WebView {

    public interface FacebookWebViewListener {
        void onSuccess(FacebookWebView facebookWebView);

        void onError(FacebookWebView facebookWebView, String error);
    }

    private final FacebookWebViewListener listener;

    public FacebookWebView(Context context, FacebookWebViewListener listener) {
        super(context, SocialManager.getFacebookConnectionFactory(),
                "https://www.facebook.com/connect/login_success.html", "publish_actions");
        // Set after super has already started loading the page. Callbacks come later on the main
        // thread, so the listener is in place by then.
        this.listener = listener;
    }

    @Override
    protected void succeed() {
        listener.onSuccess(this);
    }

    @Override
    protected void fail(String error) {
        listener.onError(this, error);
    }
}
