package com.sagahl.horn.bean.annotation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * Stand-in for the host's settings: fills each @HornBeanProperties field from app.properties on
 * the class path, where a system property of the same name wins. A field with no setting keeps
 * its initial value.
 */
@Component
public class HornPropertiesProcessor implements BeanPostProcessor {

	private final Properties settings = new Properties();

	private final SimpleTypeConverter converter = new SimpleTypeConverter();

	public HornPropertiesProcessor() throws IOException {
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("app.properties")) {
			if (in != null) {
				settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
		}
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		ReflectionUtils.doWithFields(bean.getClass(), field -> {
			String name = field.getAnnotation(HornBeanProperties.class).value();
			String value = System.getProperty(name, settings.getProperty(name));
			if (value != null) {
				ReflectionUtils.makeAccessible(field);
				ReflectionUtils.setField(field, bean, converter.convertIfNecessary(value, field.getType()));
			}
		}, (Field field) -> field.isAnnotationPresent(HornBeanProperties.class));
		return bean;
	}
}
