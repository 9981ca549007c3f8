/*
 * Static access point to one shared Social instance. init builds it from a context and every other
 * method forwards to it, so init must run before any of them. The connected checks report whether
 * a primary connection is stored for a network, and the API getters return its binding.
 */
package ru.zaldania.social;

import android.content.Context;

import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.facebook.api.Facebook;
import org.springframework.social.facebook.connect.FacebookConnectionFactory;
import org.springframework.social.twitter.api.Twitter;
import org.springframework.social.twitter.connect.TwitterConnectionFactory;
import org.springframework.social.vkontakte.api.VKontakte;
import org.springframework.social.vkontakte.connect.VKontakteConnectionFactory;

/**
 * A layer between social classes and application logic
 */
public class SocialManager {

    /**
     * Each init call replaces this instance, and every getter dereferences it, so calling one
     * before init throws NullPointerException.
     */
    private static Social social;

    public static void init(Context context) {
        social = new Social(context);
    }

    public static FacebookConnectionFactory getFacebookConnectionFactory() {
        return social.getFacebookConnectionFactory();
    }

    public static TwitterConnectionFactory getTwitterConnectionFactory() {
        return social.getTwitterConnectionFactory();
    }

    public static VKontakteConnectionFactory getVKontakteConnectionFactory() {
        return social.getVKontakteConnectionFactory();
    }

    public static ConnectionRepository getConectionRepository(){
        return social.getConnectionRepository();
    }

    public static boolean isFacebookConnected() {
        // findPrimaryConnection returns null when no connection of that type is stored, and that
        // null answers the check.
        return (null!=social.getConnectionRepository().findPrimaryConnection(Facebook.class));
    }

    public static boolean isTwitterConnected() {
        return (null!=social.getConnectionRepository().findPrimaryConnection(Twitter.class));
    }

    public static boolean isVKontakteConnected() {
        return (null!=social.getConnectionRepository().findPrimaryConnection(VKontakte.class));
    }

    public static VKontakte getVKontakte() {
        // With no stored connection the lookup yields null and getApi throws, so callers confirm
        // the connection first.
        return social.getConnectionRepository().findPrimaryConnection(VKontakte.class).getApi();
    }

    public static Facebook getFacebook() {
        return social.getConnectionRepository().findPrimaryConnection(Facebook.class).getApi();
    }

    public static Twitter getTwitter() {
        return social.getConnectionRepository().findPrimaryConnection(Twitter.class).getApi();
    }
}
