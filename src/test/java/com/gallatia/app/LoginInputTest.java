/*
 * Checks LoginInput's two static helpers against literal inputs. address normalises a typed server
 * address. xtream splits a playlist link into server, user and password, or falls back to the
 * typed fields.
 */
package com.gallatia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class LoginInputTest {
    /**
     * A bare host is trimmed and gains the http scheme, while an https link keeps its scheme, path
     * and query unchanged.
     */
    @Test public void addressAddsTheSchemeAndKeepsPathAndQuery() {
        assertEquals("http://tv.example:8080", LoginInput.address("  tv.example:8080 "));
        assertEquals("https://tv.example/get.php?username=a&password=b", LoginInput.address("https://tv.example/get.php?username=a&password=b"));
        assertEquals("http://portal.example/c/", LoginInput.address("portal.example/c/"));
    }

    @Test public void addressRefusesEmptyOtherSchemesAndNoHost() {
        // The three inputs are blank text, a scheme other than http or https, and a scheme with no
        // host; each must throw, with the input as the assertion message.
        for (String bad : new String[] {"   ", "ftp://tv.example", "http://"})
            assertThrows(bad, IllegalArgumentException.class, () -> LoginInput.address(bad));
    }

    @Test public void xtreamSplitsALinkIntoServerUserAndPassword() {
        // Query values come back URL-decoded, so the plus becomes a space and %26 an ampersand.
        // The typed x and y are ignored because the link carries both credentials.
        assertArrayEquals(new String[] {"http://tv.example:8080", "ali veli", "p&ss"},
                LoginInput.xtream("tv.example:8080/get.php?username=ali+veli&password=p%26ss&type=m3u_plus", "x", "y"));
        // The path segment before the API page stays part of the server address.
        assertArrayEquals(new String[] {"https://tv.example/sub", "u", "p"},
                LoginInput.xtream("https://tv.example/sub/player_api.php?username=u&password=p", "", ""));
    }

    @Test public void xtreamKeepsAPlainAddressAndTheFieldsAsTyped() {
        // With no credentials in the address, the typed fields come back exactly as typed, spaces
        // included.
        assertArrayEquals(new String[] {"http://tv.example", "demo", " secret "},
                LoginInput.xtream("tv.example", " demo ", " secret "));
        // A link carrying only a username stays whole as the server address.
        assertArrayEquals(new String[] {"http://tv.example/get.php?username=u", "a", "b"},
                LoginInput.xtream("tv.example/get.php?username=u", "a", "b"));
        assertThrows(IllegalArgumentException.class, () -> LoginInput.xtream("", "a", "b"));
    }
}
