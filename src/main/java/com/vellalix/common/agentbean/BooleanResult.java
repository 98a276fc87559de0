/*
 * Maps success and failure to the integers 1 and 0.
 */
package com.vellalix.common.agentbean;

public enum BooleanResult {
    SUCCESS(1), FALSE(0);

    public int result;

    BooleanResult(int result) {
        this.result = result;
    }
}
