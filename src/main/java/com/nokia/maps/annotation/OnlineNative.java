package com.nokia.maps.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a type whose native part belongs to the online engine.
 */
@Target(ElementType.TYPE)
public @interface OnlineNative {
}
