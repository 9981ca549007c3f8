package org.springframework.social.vkontakte.connect;

import java.util.Map;
import java.util.Properties;

import org.springframework.social.connect.ApiAdapter;
import org.springframework.social.connect.ConnectionValues;
import org.springframework.social.connect.UserProfile;
import org.springframework.social.connect.UserProfileBuilder;
import org.springframework.social.connect.support.OAuth2ConnectionFactory;
import org.springframework.social.oauth2.AbstractOAuth2ServiceProvider;
import org.springframework.social.oauth2.AccessGrant;
import org.springframework.social.oauth2.OAuth2Template;
import org.springframework.social.vkontakte.api.VKontakte;
import org.springframework.social.vkontakte.api.VKontakteTemplate;

/**
 * Stand-in for spring-social-vkontakte's connection factory: VK's OAuth 2 (code flow) for an
 * application's id and secret. VK names the user in its token answer, which becomes the
 * connection's provider user id.
 */
public class VKontakteConnectionFactory extends OAuth2ConnectionFactory<VKontakte> {

    public VKontakteConnectionFactory(String appId, String appSecret) {
        super("vkontakte", new ServiceProvider(appId, appSecret), new Adapter());
    }

    @Override
    protected String extractProviderUserId(AccessGrant accessGrant) {
        return accessGrant instanceof UserAccessGrant ? ((UserAccessGrant) accessGrant).userId : null;
    }

    static class UserAccessGrant extends AccessGrant {
        private final String userId;

        UserAccessGrant(String accessToken, String scope, Long expiresIn, String userId) {
            super(accessToken, scope, null, expiresIn);
            this.userId = userId;
        }
    }

    static class ServiceProvider extends AbstractOAuth2ServiceProvider<VKontakte> {

        ServiceProvider(String appId, String appSecret) {
            super(new OAuth2Template(appId, appSecret, "https://oauth.vk.com/authorize", "https://oauth.vk.com/access_token") {
                {
                    setUseParametersForClientAuthentication(true);
                }

                @Override
                protected AccessGrant createAccessGrant(String accessToken, String scope, String refreshToken, Long expiresIn, Map<String, Object> response) {
                    Object userId = response.get("user_id");
                    return new UserAccessGrant(accessToken, scope, expiresIn, userId == null ? null : String.valueOf(userId));
                }
            });
        }

        @Override
        public VKontakte getApi(String accessToken) {
            return new VKontakteTemplate(accessToken);
        }
    }

    static class Adapter implements ApiAdapter<VKontakte> {

        @Override
        public boolean test(VKontakte api) {
            return api.isAuthorized();
        }

        /**
         * This stub leaves the connection values unset: no display name, profile URL or image is
         * filled in, unlike the library's adapter, which takes them from the user's VK profile.
         */
        @Override
        public void setConnectionValues(VKontakte api, ConnectionValues values) {
        }

        /**
         * This stub fetches nothing and gives a profile with every field null, whereas the
         * library's adapter builds it from the VK user it reads through the API.
         */
        @Override
        public UserProfile fetchUserProfile(VKontakte api) {
            return new UserProfileBuilder().build();
        }

        @Override
        public void updateStatus(VKontakte api, String message) {
            api.wallOperations().post(message, new Properties());
        }
    }
}
