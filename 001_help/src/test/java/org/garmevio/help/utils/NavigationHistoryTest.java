/*
 * Tests NavigationHistory's back and forward steps and three HelpUtilities helpers: a version
 * check, jar URL normalization and file extensions. Back takes the page being left, which forward
 * later returns.
 */
package org.garmevio.help.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import org.junit.Test;

public class NavigationHistoryTest {

    @Test
    public void backAndForwardWalkThePagesLeft() throws Exception {
        URL a = new URL("file:/a.html");
        URL b = new URL("file:/b.html");
        URL c = new URL("file:/c.html");
        URL d = new URL("file:/d.html");
        NavigationHistory history = new NavigationHistory();
        assertFalse(history.hasPrevious());
        // With nothing visited, back returns null.
        assertNull(history.back(a));
        history.visit(a);
        history.visit(b);
        // b was visited last, so back returns it; c, the page being left, becomes what forward
        // returns, and after that forward has nothing left.
        assertEquals(b, history.back(c));
        assertTrue(history.hasNext());
        assertEquals(c, history.forward());
        assertNull(history.forward());
        // Passing null to back moves through the visited pages without recording a page to return
        // to.
        assertEquals(b, history.back(null));
        assertEquals(a, history.back(null));
        assertFalse(history.hasPrevious());
        // leaving a for d drops the pages forward could reach
        history.visit(a);
        assertFalse(history.hasNext());
        assertEquals(a, history.back(d));
        assertEquals(d, history.forward());
    }

    @Test
    public void versionsAndEntryPaths() throws Exception {
        assertTrue(HelpUtilities.isAtLeastVersion("1.8.0_102"));
        assertTrue(HelpUtilities.isAtLeastVersion("11.0.2"));
        // The test expects a version far above current releases to fail the check.
        assertFalse(HelpUtilities.isAtLeastVersion("999.0.1"));
        // "." is dropped and "b/.." cancels out inside the entry path, while the jar prefix is
        // kept.
        URL page = new URL("jar:file:/h.zip!/a/./b/../c.html");
        assertEquals("jar:file:/h.zip!/a/c.html", HelpUtilities.normalize(page).toString());
        assertEquals("html", HelpUtilities.getFileExtension(page));
        // A dot in a folder name does not count: an entry without one in its own name has no
        // extension.
        assertNull(HelpUtilities.getFileExtension(new URL("jar:file:/h.zip!/a.b/readme")));
    }
}
