/*
 * Runtime-visible, inherited annotation on types that carries a single string name through
 * value().
 */
package com.dalvomex;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface MLClassName {
    String value();
}
