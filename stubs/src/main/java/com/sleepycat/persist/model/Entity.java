// Stand-in for the embedded key-value store's (com.sleepycat.persist.model) Entity annotation:
// marks a class whose objects a PrimaryIndex keeps.
package com.sleepycat.persist.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Entity {
}
