/*
 * Marks a type as a configuration that imports VKontakteProviderConfigRegistrar, and supplies the
 * application id and secret as two required attributes.
 */
package org.springframework.social.vkontakte.config.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Import(VKontakteProviderConfigRegistrar.class)
public @interface EnableVKontakte {

	/**
	 * Has no default value, so every use of the annotation must give both attributes.
	 */
	String appId();

	String appSecret();
}
