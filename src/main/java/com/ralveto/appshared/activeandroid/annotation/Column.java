/*
 * Marks a persisted field. It is kept at runtime so ReflectionUtils can find it, and name is used
 * in SQL and when matching cursor columns.
 */
package com.ralveto.appshared.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A persisted field; name is its column in the table. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name();
}
