package org.springframework.social.vkontakte.api;

import java.util.Map;
import java.util.Properties;

import org.springframework.social.ApiException;
import org.springframework.social.oauth2.AbstractOAuth2ApiBinding;
import org.springframework.social.oauth2.TokenStrategy;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Stand-in for spring-social-vkontakte's template: calls VK's API methods with the access token
 * as a query parameter, as VK asks.
 */
public class VKontakteTemplate extends AbstractOAuth2ApiBinding implements VKontakte, WallOperations {
    private static final String API_URL = "https://api.vk.com/method/";
    private static final String API_VERSION = "5.131";

    public VKontakteTemplate(String accessToken) {
        super(accessToken, TokenStrategy.ACCESS_TOKEN_PARAMETER);
    }

    @Override
    public WallOperations wallOperations() {
        return this;
    }

    @Override
    public void post(String message, Properties params) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
        for (String name : params.stringPropertyNames()) {
            form.add(name, params.getProperty(name));
        }
        form.add("message", message);
        form.add("v", API_VERSION);
        Map<?, ?> result = getRestTemplate().postForObject(API_URL + "wall.post", form, Map.class);
        // VK answers 200 with an "error" object when it refuses a call.
        if (result == null || result.containsKey("error")) {
            throw new ApiException("vkontakte", "wall.post refused: " + (result == null ? "no answer" : result.get("error")));
        }
    }
}
