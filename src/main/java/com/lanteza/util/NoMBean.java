/*
 * A marker annotation, kept at run time so it can be found by reflection.
 */
package com.lanteza.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface NoMBean
{
}
