package com.sagahl.horn.bean.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the host's setting annotation: the field takes the setting of this name
 * (HornPropertiesProcessor fills it).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface HornBeanProperties {

	String value();
}
