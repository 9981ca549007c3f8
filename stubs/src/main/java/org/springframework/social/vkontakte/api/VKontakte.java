package org.springframework.social.vkontakte.api;

import org.springframework.social.ApiBinding;

/**
 * Stand-in for spring-social-vkontakte's API binding, which no package registry serves: written
 * from this app's callers, it holds only the wall.
 */
public interface VKontakte extends ApiBinding {

    WallOperations wallOperations();
}
