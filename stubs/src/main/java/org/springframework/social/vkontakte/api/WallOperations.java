package org.springframework.social.vkontakte.api;

import java.util.Properties;

/**
 * Stand-in for spring-social-vkontakte's wall operations: posting to the user's own wall.
 */
public interface WallOperations {

    /**
     * Posts message with the extra wall.post parameters (attachments, ...) given in params.
     */
    void post(String message, Properties params);
}
