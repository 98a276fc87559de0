/*
 * Runtime-retained method annotation that RouterRequest reads to choose between starting an
 * activity and invoking an implementation method.
 */
package com.zenderix.router.annotations;

import com.zenderix.router.rule.RuleType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RouterType {
    /**
     * Required on every routed method, because it is read without a null check.
     */
    RuleType value();
}
