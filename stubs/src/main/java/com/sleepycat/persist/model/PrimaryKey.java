// Stand-in for the embedded key-value store's (com.sleepycat.persist.model) PrimaryKey
// annotation: marks the field that holds an entity's key.
package com.sleepycat.persist.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
