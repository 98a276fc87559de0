/*
 * Runtime-retained parameter annotation that RouterRequest reads by reflection to match parameters
 * with query names and with the Intent extra keys it writes.
 */
package com.zenderix.router.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** 参数名："context" 为调用方的 Context/Fragment，其余取自规则的查询参数 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RouterParam {
    /**
     * Also used as the split key when the query is parsed.
     */
    String value();
}
