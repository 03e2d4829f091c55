/*
 * Tests the HelpChecker window end to end as a user would use it: it writes a zip with
 * articles.xml and pages, opens the window, picks the zip in the file chooser, presses Apply and
 * returns the text of the result window. Each test is skipped when no display is available, and
 * every window is disposed afterwards so later tests find only their own. The chooser and the
 * result appear asynchronously, so the helpers poll all windows. Clicks that open them go through
 * invokeLater, which returns at once, so the test thread can look for the new window while it is
 * open.
 */
package org.garmevio.help.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the checker's window as a user does, so it needs a display (CI runs it under Xvfb).
 */
public class HelpCheckerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void needsDisplay() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @After
    public void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    /**
     * pages alternates entry path and content, so its length must be even; the fixed name
     * "help.zip" allows one archive per test, since TemporaryFolder refuses an existing name.
     */
    private File archive(String database, String... pages) throws Exception {
        File file = tmp.newFile("help.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("articles.xml"));
            out.write(database.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < pages.length; i += 2) {
                out.putNextEntry(new ZipEntry(pages[i]));
                out.write(pages[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    private static <T> List<T> find(Component component, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                found.addAll(find(child, type));
            }
        }
        return found;
    }

    /**
     * Checks every showing window for a component of the type, up to 500 rounds 20 ms apart, about
     * ten seconds.
     */
    private static <T> T waitFor(Class<T> type) throws Exception {
        for (int i = 0; i < 500; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && !find(window, type).isEmpty()) {
                    return find(window, type).get(0);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /**
     * Returns the first button with exactly this text; get() throws if there is none.
     */
    private static JButton button(Container container, String text) {
        return find(container, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    /** Picks the archive in the chooser, presses Apply and returns what the result dialog says. */
    private String check(File archive) throws Exception {
        HelpChecker checker = new HelpChecker();
        SwingUtilities.invokeAndWait(() -> {
            checker.pack();
            checker.setVisible(true);
        });
        JButton apply = button(checker, "Apply");
        // Apply stays disabled until an archive has been chosen.
        assertFalse(apply.isEnabled());
        SwingUtilities.invokeLater(button(checker, "...")::doClick);
        JFileChooser chooser = waitFor(JFileChooser.class);
        // The chooser's filter accepts the zip but not a .txt file.
        assertTrue(chooser.getFileFilter().accept(archive));
        assertFalse(chooser.getFileFilter().accept(tmp.newFile("notes.txt")));
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(archive);
            chooser.approveSelection();
        });
        // Waits for Apply to become enabled after the chooser approves the file.
        for (int i = 0; i < 500 && !apply.isEnabled(); i++) {
            Thread.sleep(20);
        }
        SwingUtilities.invokeLater(apply::doClick);
        // The result is any showing window other than the checker: the message of a JOptionPane if
        // it has one, otherwise the trimmed text of a JTextPane.
        for (int i = 0; i < 500; i++) {
            for (Window window : Window.getWindows()) {
                if (window != checker && window.isShowing()) {
                    for (JOptionPane pane : find(window, JOptionPane.class)) {
                        return pane.getMessage().toString();
                    }
                    for (JTextPane pane : find(window, JTextPane.class)) {
                        return pane.getDocument().getText(0, pane.getDocument().getLength()).trim();
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no result shown");
    }

    /**
     * One anchor by id and one by name, so titles "one" and "two" both resolve on either page.
     */
    private static final String PAGE = "<html><body><h2 id=\"one\">One</h2><a name=\"two\">Two</a></body></html>";

    @Test
    public void cleanArchiveAsTheConverterWritesIt() throws Exception {
        // IDs differ in case from the names ("alpha" for Alpha, "Beta" for beta), and the test
        // expects no error, so the checker matches IDs regardless of case.
        String database = "<database index=\"doc/a.html\" styleSheet=\"doc/style.css\">\n"
                + "  <article name=\"Alpha\" url=\"doc/a.html\" />\n"
                + "  <article name=\"beta\" url=\"doc/b.html\" header=\"B\"><title name=\"One\" id=\"one\"/>"
                + "<title name=\"Two\" id=\"two\"/><altTitle name=\"Second\"/></article>\n"
                + "  <ref id=\"help.beta\" article=\"Beta\" title=\"two\"/>\n"
                + "  <chapters>\n    <articleID id=\"alpha\"/>\n    <chapter name=\"Part\">\n"
                + "      <articleID id=\"Beta\"/>\n    </chapter>\n  </chapters>\n</database>\n";
        assertEquals("No Errors Detected", check(archive(database, "doc/a.html", PAGE, "doc/b.html", PAGE)));
    }

    @Test
    public void listsEachProblemWithItsLine() throws Exception {
        // Each numbered line holds one problem: the duplicate "A" of "a", the missing title
        // "gone", the missing lost.html, the unknown "nobody" twice, the unknown element and the
        // article without url.
        String database = "<database>\n"
                + "<article name=\"a\" url=\"a.html\"><title name=\"One\" id=\"one\"/><title name=\"Gone\" id=\"gone\"/></article>\n"
                + "<article name=\"A\" url=\"a.html\"/>\n"
                + "<article name=\"lost\" url=\"lost.html\"/>\n"
                + "<ref id=\"help.x\" article=\"nobody\"/>\n"
                + "<chapters><articleID id=\"nobody\"/></chapters>\n"
                + "<bogus/>\n"
                + "<article name=\"nourl\"/>\n"
                + "</database>\n";
        // Splits before each "Line " that follows whitespace, so one element holds one problem
        // however the lines are separated.
        String[] lines = check(archive(database, "a.html", PAGE)).split("\\s+(?=Line )");
        assertEquals(7, lines.length);
        assertTrue(lines[0], lines[0].startsWith("Line 7: ") && lines[0].contains("'bogus'"));
        assertTrue(lines[1], lines[1].startsWith("Line 8: ") && lines[1].contains("'url'"));
        assertEquals("Line 2: There is no title of ID gone in article A", lines[2]);
        assertEquals("Line 3: There is already an article of ID A", lines[3]);
        assertEquals("Line 4: Article of URL lost.html not found", lines[4]);
        assertEquals("Line 5: There is no article of ID nobody", lines[5]);
        assertEquals("Line 6: There is no article of ID nobody", lines[6]);
    }

    @Test
    public void chapterWithoutNameKeepsTheNestingOfWhatFollows() throws Exception {
        String database = "<database>\n<article name=\"a\" url=\"a.html\"/>\n"
                + "<chapters><chapter><articleID id=\"a\"/></chapter>\n"
                + "<chapter name=\"B\"><articleID id=\"a\"/></chapter></chapters>\n</database>\n";
        String result = check(archive(database, "a.html", PAGE));
        assertTrue(result, result.startsWith("Line 3: ") && result.contains("'name'") && !result.contains("\n"));
    }

    @Test
    public void malformedDatabaseIsListedWithItsLine() throws Exception {
        String result = check(archive("<database>\n<article name=\"a\" url=\"a.html\">\n</database>\n", "a.html", PAGE));
        assertTrue(result, result.startsWith("Line 3: ") && result.contains("\"</article>\""));
    }
}
