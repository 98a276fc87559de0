/*
 * Runtime-retained method annotation naming the class RouterRequest starts as an activity for
 * ACTIVITY methods, or instantiates and calls for METHOD methods.
 */
package com.zenderix.router.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** ACTIVITY：要启动的 Activity；METHOD：实现该方法的类 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RouterImp {
    /**
     * Its public no-argument constructor is needed for METHOD routing.
     */
    Class<?> impClass();
}
