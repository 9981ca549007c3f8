/*
 * Holds the Spring Social setup for Facebook, Twitter and VKontakte. A registry holds connection
 * factories built from app credentials in string resources, and an SQLite-backed connection
 * repository stores connections through that registry as encrypted text. The getters look
 * factories up by API type and cast them, or return the repository.
 */
package ru.zaldania.social;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import org.springframework.security.crypto.encrypt.AndroidEncryptors;
import org.springframework.social.connect.ConnectionRepository;
import org.springframework.social.connect.sqlite.SQLiteConnectionRepository;
import org.springframework.social.connect.sqlite.support.SQLiteConnectionRepositoryHelper;
import org.springframework.social.connect.support.ConnectionFactoryRegistry;
import org.springframework.social.facebook.api.Facebook;
import org.springframework.social.facebook.connect.FacebookConnectionFactory;
import org.springframework.social.twitter.api.Twitter;
import org.springframework.social.twitter.connect.TwitterConnectionFactory;
import org.springframework.social.vkontakte.api.VKontakte;
import org.springframework.social.vkontakte.connect.VKontakteConnectionFactory;

import ru.zaldania.R;

public class Social {

    /**
     * The registry is filled before the repository is built, because the repository is given it to
     * rebuild stored connections for each provider.
     */
    private ConnectionFactoryRegistry connectionFactoryRegistry;
    private ConnectionRepository connectionRepository;
    private Context context;

    public Social(Context context) {
        this.context = context;
        this.connectionFactoryRegistry = new ConnectionFactoryRegistry();
        connectionFactoryRegistry.addConnectionFactory(new FacebookConnectionFactory(this.context.getString(R.string.facebook_app_id), this.context.getString(R.string.facebook_app_secret)));
        connectionFactoryRegistry.addConnectionFactory(new TwitterConnectionFactory(this.context.getString(R.string.twitter_consumer_key), this.context.getString(R.string.twitter_consumer_key_secret)));
        connectionFactoryRegistry.addConnectionFactory(new VKontakteConnectionFactory(this.context.getString(R.string.vkontakte_app_id), this.context.getString(R.string.vkontakte_app_secret)));
        SQLiteOpenHelper repositoryHelper = new SQLiteConnectionRepositoryHelper(this.context);
        // the salt must be hex-encoded
        this.connectionRepository = new SQLiteConnectionRepository(repositoryHelper, connectionFactoryRegistry, AndroidEncryptors.text("ENCRYPTION_PASSWORD_PLACEHOLDER", "0000000000000000"));
    }

    public FacebookConnectionFactory getFacebookConnectionFactory() {
        // The cast holds because a factory of each API type is registered in the constructor.
        return (FacebookConnectionFactory)connectionFactoryRegistry.getConnectionFactory(Facebook.class);
    }

    public TwitterConnectionFactory getTwitterConnectionFactory() {
        return (TwitterConnectionFactory)connectionFactoryRegistry.getConnectionFactory(Twitter.class);
    }

    public VKontakteConnectionFactory getVKontakteConnectionFactory() {
        return (VKontakteConnectionFactory)connectionFactoryRegistry.getConnectionFactory(VKontakte.class);
    }

    public ConnectionRepository getConnectionRepository() {
        return this.connectionRepository;
    }

}
