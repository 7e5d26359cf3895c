/*
 * Appends a _fwcb=<token> query parameter to a URL, first dropping any earlier _fwcb= pairs and
 * keeping a #fragment after the new query. append(url) uses the current time in milliseconds as
 * the token, and append(url, token) does the rewriting through stripExistingBust.
 */
package com.cyvalor.h3.support;

/**
 * 为 URL 追加缓存破坏查询参数 _fwcb，并去掉已有的同名参数；片段（#...）保留在末尾。
 */
public final class UrlCacheBust {
    private UrlCacheBust() {}

    public static String append(String url, long token) {
        // Null or empty input yields just the query; for example, token 5 gives "?_fwcb=5".
        if (url == null || url.isEmpty()) return "?_fwcb=" + token;
        String raw = url;
        String fragment = "";
        int hash = raw.indexOf('#');
        if (hash >= 0) {
            fragment = raw.substring(hash);
            raw = raw.substring(0, hash);
        }
        String param = "_fwcb=" + token;
        String next;
        // Example: "a?_fwcb=1&b=2#x" with token 5 becomes "a?b=2&_fwcb=5#x".
        if (raw.contains("?")) {
            String stripped = stripExistingBust(raw);
            // 去掉旧参数后若查询串为空，需要重新加上 "?"
            next = stripped + (stripped.contains("?") ? "&" : "?") + param;
        } else {
            next = raw + "?" + param;
        }
        return next + fragment;
    }

    public static String append(String url) {
        return append(url, System.currentTimeMillis());
    }

    private static String stripExistingBust(String raw) {
        int q = raw.indexOf('?');
        if (q < 0) return raw;
        String base = raw.substring(0, q);
        String query = raw.substring(q + 1);
        String[] parts = query.split("&");
        StringBuilder kept = new StringBuilder();
        for (String part : parts) {
            // Empty pairs from doubled or trailing & are dropped, and a bare "_fwcb" without = is
            // kept.
            if (part.isEmpty()) continue;
            if (part.startsWith("_fwcb=")) continue;
            if (kept.length() > 0) kept.append('&');
            kept.append(part);
        }
        if (kept.length() == 0) return base;
        return base + "?" + kept;
    }
}
