/*
 * Pins down isMatch, the wildcard matcher of AbstractCommandProvider: how it treats null, '*' at
 * the start, end or middle, and case-insensitive comparison.
 */
package com.alipay.cloudengine.kernel.console.command.provider;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AbstractCommandProviderTest {

    private final AbstractCommandProvider provider = new AbstractCommandProvider();

    @Test
    public void nullPatternMatchesOnlyNullAndStarMatchesEverything() {
        // A null pattern matches only a null name; "*" alone matches even null, but any other
        // pattern rejects null.
        assertTrue(provider.isMatch(null, null));
        assertFalse(provider.isMatch(null, "a"));
        assertTrue(provider.isMatch("*", null));
        assertTrue(provider.isMatch("*", "anything"));
        assertFalse(provider.isMatch("a*", null));
    }

    @Test
    public void wildcardsMatchCaseInsensitively() {
        assertTrue(provider.isMatch("*Order*", "xORDERx"));
        assertFalse(provider.isMatch("*order*", "ordr"));
        assertTrue(provider.isMatch("*service", "OrderService"));
        assertFalse(provider.isMatch("*service", "ServiceOrder"));
        assertTrue(provider.isMatch("ord*", "Order"));
        assertFalse(provider.isMatch("ord*", "xorder"));
        assertTrue(provider.isMatch("a*z", "abcz"));
        // The prefix and suffix may share characters, so "a*a" accepts the single letter "a".
        assertTrue(provider.isMatch("a*a", "a"));
        assertFalse(provider.isMatch("a*z", "abc"));
        assertTrue(provider.isMatch("Exact", "eXACT"));
        // Without '*', the whole name must match, so a longer name fails.
        assertFalse(provider.isMatch("exact", "exact2"));
    }
}
