/*
 * The two dispatch kinds of a routed method: ACTIVITY starts the @RouterImp class, METHOD calls
 * the same-named method on a new instance of it.
 */
package com.zenderix.router.rule;

public enum RuleType {
    ACTIVITY, METHOD
}
