package org.springframework.social.vkontakte.config.annotation;

import java.util.List;
import java.util.Map;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.social.connect.support.ConnectionFactoryRegistry;
import org.springframework.social.vkontakte.connect.VKontakteConnectionFactory;

/**
 * Stand-in for spring-social-vkontakte's registrar, which @EnableVKontakte imports: it puts a
 * VKontakteConnectionFactory for the annotation's appId and appSecret into the context's
 * connectionFactoryLocator, defining that locator when the context has none.
 */
public class VKontakteProviderConfigRegistrar implements ImportBeanDefinitionRegistrar {
    static final String LOCATOR = "connectionFactoryLocator";

    @Override
    @SuppressWarnings("unchecked")
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        Map<String, Object> attributes = metadata.getAnnotationAttributes(EnableVKontakte.class.getName());
        if (!registry.containsBeanDefinition(LOCATOR)) {
            registry.registerBeanDefinition(LOCATOR, new RootBeanDefinition(ConnectionFactoryRegistry.class));
        }
        MutablePropertyValues values = registry.getBeanDefinition(LOCATOR).getPropertyValues();
        PropertyValue factories = values.getPropertyValue("connectionFactories");
        List<Object> list = factories == null ? new ManagedList<Object>() : (List<Object>) factories.getValue();
        list.add(BeanDefinitionBuilder.genericBeanDefinition(VKontakteConnectionFactory.class)
                .addConstructorArgValue(attributes.get("appId"))
                .addConstructorArgValue(attributes.get("appSecret"))
                .getBeanDefinition());
        values.add("connectionFactories", list);
    }
}
