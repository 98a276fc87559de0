/*
 * Event parameters collected through a fluent Builder. build() hands the builder's own map to Arg,
 * so later put calls on the same builder also change that Arg.
 */
package com.vellalix.common.agentbean;

import java.util.HashMap;
import java.util.Map;

/** 统计事件参数 */
public class Arg {
    private Map<String, Object> args;

    private Arg(Map<String, Object> args) {
        this.args = args;
    }

    public Map<String, Object> getArgs() {
        return args;
    }

    public static class Builder {
        private Map<String, Object> args = new HashMap<>();

        public Builder put(String key, Object value) {
            args.put(key, value);
            return this;
        }

        public Arg build() {
            return new Arg(args);
        }
    }
}
