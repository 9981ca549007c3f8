/*
 * Shows VKontakte's OAuth 2 authorize page with the wall and offline scopes and hands the outcome
 * to the listener. The code arrives on VK's blank redirect page, which the base view intercepts.
 */
package ru.zaldania.social.auth.view;

import android.annotation.SuppressLint;
import android.content.Context;

import ru.zaldania.social.SocialManager;

/**
 * VKontakte's login page; on success the connection is in SocialManager's repository.
 */
@SuppressLint("ViewConstructor")
public class VKontakteWebView extends OAuth2WebView {

    public interface VKontakteWebViewListener {
        void onSuccess(VKontakteWebView vkontakteWebView);

        void onError(VKontakteWebView vkontakteWebView, String error);
    }

    private final VKontakteWebViewListener listener;

    public VKontakteWebView(Context context, VKontakteWebViewListener listener) {
        super(context, SocialManager.getVKontakteConnectionFactory(), "https://oauth.vk.com/blank.html", "wall,offline");
        // Assigned after super has started loading. Results arrive only later on the main thread,
        // by which time the listener is set.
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
