/*
 * Names the table of a record class. It is read at runtime by ReflectionUtils.getTableName, which
 * fails when it is absent.
 */
package com.ralveto.appshared.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The table that stores a record class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();
}
