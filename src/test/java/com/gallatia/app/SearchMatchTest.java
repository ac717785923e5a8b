/*
 * Unit checks of SearchMatch.normalize: Turkish İ and ı and other accents fold to plain lower
 * case, and runs of any other characters collapse to single spaces that are trimmed.
 */
package com.gallatia.app;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SearchMatchTest {
    @Test public void turkishLettersAndAccentsMatchTheirPlainForms() {
        assertEquals("gumus isiklar", SearchMatch.normalize("Gümüş Işıklar"));
        assertEquals("istanbul iz", SearchMatch.normalize("İSTANBUL İz"));
        assertEquals("cafe creme", SearchMatch.normalize("Café Crème"));
    }

    @Test public void anythingButLettersAndDigitsBecomesSingleSpaces() {
        assertEquals("trt 1 hd", SearchMatch.normalize("  TRT-1 (HD)!! "));
        // Input made only of separators ends up empty.
        assertEquals("", SearchMatch.normalize(" ·· "));
    }
}
