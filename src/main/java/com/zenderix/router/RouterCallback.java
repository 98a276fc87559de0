/*
 * The callback type the router uses to report results. code 0 means success; RouterRequest sends
 * 404 for a route it cannot find.
 */
package com.zenderix.router;

public interface RouterCallback<T> {

    void callback(Result<T> result);

    class Result<T> {
        /** 0 成功 */
        public int code;
        public String msg;
        public T data;

        /**
         * Shortcut for a success result: code 0 with an empty message.
         */
        public Result(T data) {
            this(0, "", data);
        }

        public Result(int code, String msg, T data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }
    }
}
