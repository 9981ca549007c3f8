/*
 * Drives the authorization-code login that the Facebook and VKontakte views share. The constructor
 * builds and loads the authorize URL, and onCallback reads the redirect. The code exchange and the
 * saving of the connection run in the background, and only after they succeed does succeed run.
 */
package ru.zaldania.social.auth.view;

import android.content.Context;
import android.net.Uri;

import org.springframework.social.connect.support.OAuth2ConnectionFactory;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.social.oauth2.GrantType;
import org.springframework.social.oauth2.OAuth2Parameters;

/**
 * The OAuth 2 login (code flow) of a network: its authorize page, then the code from the redirect
 * exchanged for an access grant that becomes the connection.
 */
abstract class OAuth2WebView extends OAuthWebView {
    private final OAuth2ConnectionFactory<?> factory;
    private final String redirectUri;

    OAuth2WebView(Context context, OAuth2ConnectionFactory<?> factory, String redirectUri, String scope) {
        super(context, redirectUri);
        this.factory = factory;
        this.redirectUri = redirectUri;
        OAuth2Parameters parameters = new OAuth2Parameters();
        parameters.setRedirectUri(redirectUri);
        parameters.setScope(scope);
        // The same redirectUri also goes into the exchange in onCallback, because OAuth 2 requires
        // it to match the one used to authorize.
        loadUrl(factory.getOAuthOperations().buildAuthorizeUrl(GrantType.AUTHORIZATION_CODE, parameters));
    }

    @Override
    protected void onCallback(Uri callback) {
        final String code = callback.getQueryParameter("code");
        // A redirect without a code is a refusal. For example, error_description "denied" gives
        // "Вход отклонён: denied", and with no description the message is just "Вход отклонён".
        if (code == null) {
            String reason = callback.getQueryParameter("error_description");
            fail("Вход отклонён" + (reason == null ? "" : ": " + reason));
            return;
        }
        inBackground(new Step() {
            @Override
            public void run() {
                AccessGrant grant = factory.getOAuthOperations().exchangeForAccess(code, redirectUri, null);
                save(factory.createConnection(grant));
            }
        }, success);
    }
}
