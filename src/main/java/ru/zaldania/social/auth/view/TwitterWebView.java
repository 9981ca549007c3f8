/*
 * Runs Twitter's OAuth 1 login. The constructor fetches a request token in the background and only
 * then loads the authorize page. onCallback then trades that token and the verifier for the access
 * token that becomes the stored connection. The request token is kept in a field between the two
 * steps, so the callback depends on the first step having finished.
 */
package ru.zaldania.social.auth.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;

import org.springframework.social.oauth1.AuthorizedRequestToken;
import org.springframework.social.oauth1.OAuth1Operations;
import org.springframework.social.oauth1.OAuth1Parameters;
import org.springframework.social.oauth1.OAuthToken;

import ru.zaldania.social.SocialManager;

/**
 * Twitter's login page (OAuth 1): a request token first, then its authorize page, then the
 * oauth_verifier of the callback exchanged for the access token. On success the connection is in
 * SocialManager's repository.
 */
@SuppressLint("ViewConstructor")
public class TwitterWebView extends OAuthWebView {
    private static final String CALLBACK_URL = "zaldania://twitter-callback";

    public interface TwitterWebViewListener {
        void onSuccess(TwitterWebView twitterWebView);

        void onError(TwitterWebView twitterWebView, String error);
    }

    private final TwitterWebViewListener listener;
    private final OAuth1Operations oauth = SocialManager.getTwitterConnectionFactory().getOAuthOperations();
    /**
     * Written on the background thread, then read by the page load and the callback. It is null
     * until the fetch succeeds; if the fetch fails, the page is never loaded and fail reports the
     * reason.
     */
    private OAuthToken requestToken;

    public TwitterWebView(Context context, TwitterWebViewListener listener) {
        super(context, CALLBACK_URL);
        this.listener = listener;
        inBackground(new Step() {
            @Override
            public void run() {
                requestToken = oauth.fetchRequestToken(CALLBACK_URL, null);
            }
        }, new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread only after the fetch returned without an exception, so
                // requestToken is set here.
                loadUrl(oauth.buildAuthorizeUrl(requestToken.getValue(), OAuth1Parameters.NONE));
            }
        });
    }

    @Override
    protected void onCallback(Uri callback) {
        final String verifier = callback.getQueryParameter("oauth_verifier");
        // Without an oauth_verifier no exchange is tried, and the listener gets the refusal at
        // once.
        if (verifier == null) {
            fail("Вход отклонён");
            return;
        }
        inBackground(new Step() {
            @Override
            public void run() {
                OAuthToken accessToken = oauth.exchangeForAccessToken(new AuthorizedRequestToken(requestToken, verifier), null);
                save(SocialManager.getTwitterConnectionFactory().createConnection(accessToken));
            }
        }, success);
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
