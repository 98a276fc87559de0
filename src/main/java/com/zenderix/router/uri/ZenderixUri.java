package com.zenderix.router.uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ZenderixUri {

    private final String rule;
    private final String service;
    private final String method;
    private final String query;

    public ZenderixUri(String rule) {
        this.rule = rule;
        String s = rule.substring(rule.indexOf("://") + 3);
        int q = s.indexOf('?');
        // In the example, path is "Login/open" and query is "id=5"; with no '?' the query is
        // empty.
        String path = q < 0 ? s : s.substring(0, q);
        query = q < 0 ? "" : s.substring(q + 1);
        int slash = path.indexOf('/');
        service = slash < 0 ? path : path.substring(0, slash);
        // With no slash, slash is -1 and method becomes the whole path, the same as service.
        method = path.substring(slash + 1);
    }

    public String getService() {
        return service;
    }

    public String getMethod() {
        return method;
    }

    /**
     * 查询参数。值可能是含 & 或 = 的原样 JSON，所以只在 "&<已知参数名>=" 处切分；
     * 以 { 或 [ 开头的值原样返回，其余 URL 解码。
     */
    public Map<String, String> getParams(Collection<String> names) {
        // The leading '&' lets the first parameter match "&name=" like all the others.
        String q = "&" + query;
        TreeMap<Integer, String> starts = new TreeMap<>();
        for (String name : names) {
            // Only the first occurrence of each name counts.
            int i = q.indexOf("&" + name + "=");
            if (i >= 0) {
                starts.put(i, name);
            }
        }
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<Integer, String> e : starts.entrySet()) {
            Integer next = starts.higherKey(e.getKey());
            // A value runs from after "&name=" (name length plus 2) to the next known name or the
            // end of the query. For q = "&id=5&json={..}" with names id and json, id is
            // substring(4, 5) = "5" and json takes the rest. Unlisted parameters stay inside the
            // preceding value.
            String value = q.substring(e.getKey() + e.getValue().length() + 2, next == null ? q.length() : next);
            // JSON-looking values are returned raw, so any percent sequences in them are left as
            // they are.
            if (!value.startsWith("{") && !value.startsWith("[")) {
                try {
                    // "UTF-8" is always supported, so the catch is never reached.
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            params.put(e.getValue(), value);
        }
        return params;
    }

    @Override
    public String toString() {
        return rule;
    }
}
