/*
 * Checks UrlCacheBust.append. An existing _fwcb is removed wherever it sits in the query, and the
 * new value is appended last, after the other parameters and before any fragment. The separator is
 * ? or &, as the query requires.
 */
package com.cyvalor.h3.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlCacheBustTest {

    @Test
    public void replacesOldBustKeepingOtherParametersAndFragment() {
        assertEquals("https://a.example/p?x=1&y=2&_fwcb=9#top", UrlCacheBust.append("https://a.example/p?x=1&_fwcb=5&y=2#top", 9));
        assertEquals("https://a.example/?_fwcb=9", UrlCacheBust.append("https://a.example/?_fwcb=5", 9));
        // With no query at all, the parameter opens one with ? and goes before the #/home route,
        // so hash routing keeps working.
        assertEquals("https://a.example/?_fwcb=9#/home", UrlCacheBust.append("https://a.example/#/home", 9));
    }
}
