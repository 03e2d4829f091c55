/*
 * Tests the Swing help viewer by installing generated help archives into one viewer and driving it
 * through the components it builds: tree selection, toolbar buttons, the search field and
 * hyperlink events, plus context-help registration. Every Swing call goes through edt, which runs
 * it on the event thread and rethrows any exception it raised. Pages load asynchronously, so
 * assertPage polls until the editor shows the expected entry. The zip field must name the archive
 * most recently installed, because assertPage builds its expected URL from it; a test that
 * installs several archives in turn updates zip before each install.
 */
package org.garmevio.help.gui.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.FocusListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.garmevio.help.HelpArchive;
import org.garmevio.help.JavaHelpFactory;
import org.garmevio.help.model.ArticlesModel;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SwingHelpContentViewerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private URL zip;
    private final SwingHelpContentViewer viewer = new SwingHelpContentViewer();

    /**
     * Like Runnable but allowed to throw checked exceptions, so lambdas passed to edt can call
     * methods such as URL constructors or document reads.
     */
    interface Action {
        void run() throws Exception;
    }

    /**
     * The exception is caught inside the event-thread lambda and kept in a one-element array,
     * because a lambda cannot assign a local variable; it is then rethrown on the test thread as
     * itself. Errors such as AssertionError are not caught here and reach invokeAndWait instead.
     */
    private static void edt(Action action) throws Exception {
        Exception[] thrown = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                action.run();
            } catch (Exception e) {
                thrown[0] = e;
            }
        });
        if (thrown[0] != null) {
            throw thrown[0];
        }
    }

    /**
     * Collects depth-first, the component itself before its children and children in getComponents
     * order; button(index) and editor() depend on this order.
     */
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
     * The model is created on the test thread and only the install runs on the event thread;
     * installing again into the same viewer replaces what the earlier archive showed.
     */
    private ArticlesModel install(URL archive) throws Exception {
        JavaHelpFactory factory = new JavaHelpFactory(archive);
        ArticlesModel model = factory.create();
        edt(() -> factory.install(viewer));
        return model;
    }

    /**
     * zip is assigned before install so the assertPage call below compares against the newly
     * written demo archive.
     */
    private ArticlesModel installDemo() throws Exception {
        zip = HelpArchive.demo(tmp.newFile());
        ArticlesModel model = install(zip);
        // a page asked for while the index still loads may lose the race against it
        assertPage("index.html");
        return model;
    }

    /**
     * Looked up again on each call rather than cached, because following a link to a non-article
     * page puts a different editor pane in its place.
     */
    private JEditorPane editor() {
        return find(viewer.getHelpComponent(), JEditorPane.class).get(0);
    }

    private JTree tree() {
        return find(viewer.getHelpComponent(), JTree.class).get(0);
    }

    /** home, back, forward and, with a glossary, glossary */
    private JButton button(int index) {
        return buttons().get(index);
    }

    /**
     * Only icon buttons are kept, so indexes count toolbar buttons alone; with the demo archive,
     * which has a glossary, this leaves four.
     */
    private List<JButton> buttons() {
        List<JButton> buttons = find(viewer.getHelpComponent(), JButton.class);
        buttons.removeIf(button -> button.getIcon() == null);
        return buttons;
    }

    /**
     * The expected value is the jar URL of the entry, for example "jar:" + zip +
     * "!/pages/setup.html". It is read on the event thread and retried up to 250 times with 20 ms
     * pauses, about five seconds, before failing.
     */
    private void assertPage(JEditorPane editor, String path) throws Exception {
        String expected = "jar:" + zip + "!/" + path;
        for (int i = 0; i < 250; i++) {
            URL[] page = new URL[1];
            edt(() -> page[0] = editor.getPage());
            if (page[0] != null && expected.equals(page[0].toString())) {
                return;
            }
            Thread.sleep(20);
        }
        fail("page " + editor.getPage() + " instead of " + expected);
    }

    private void assertPage(String path) throws Exception {
        assertPage(editor(), path);
    }

    /**
     * Selection is set through the tree's model path, not by a mouse click; the enumeration is
     * post-order, and if several nodes carry the text, each is selected in turn and the last one
     * stays selected.
     */
    private void clickTree(String text) throws Exception {
        edt(() -> {
            Enumeration<?> nodes = ((DefaultMutableTreeNode) tree().getModel().getRoot()).depthFirstEnumeration();
            while (nodes.hasMoreElements()) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
                if (node.getUserObject().toString().equals(text)) {
                    tree().setSelectionPath(new TreePath(node.getPath()));
                }
            }
        });
    }

    private String treeText() {
        return describe((DefaultMutableTreeNode) tree().getModel().getRoot());
    }

    /**
     * Prints a node followed by its children in List.toString form, so the demo tree reads
     * "Contents[Basics[Intro, Setup], More[Advanced]]"; leaves print without brackets.
     */
    private static String describe(DefaultMutableTreeNode node) {
        StringBuilder text = new StringBuilder(node.getUserObject().toString());
        if (node.getChildCount() > 0) {
            List<String> children = new ArrayList<>();
            for (int i = 0; i < node.getChildCount(); i++) {
                children.add(describe((DefaultMutableTreeNode) node.getChildAt(i)));
            }
            text.append(children);
        }
        return text.toString();
    }

    /** Types in the search field, then presses the keys given. */
    private void search(String text, int... keys) throws Exception {
        // focusGained is delivered to the listeners by hand because no real focus change happens.
        // Each key then gets its own invokeAndWait, so work queued by one key runs before the next
        // key arrives.
        JTextField field = find(viewer.getHelpComponent(), SearchField.class).get(0);
        edt(() -> {
            for (FocusListener listener : field.getFocusListeners()) {
                listener.focusGained(new FocusEvent(field, FocusEvent.FOCUS_GAINED));
            }
            field.setText(text);
        });
        for (int key : keys) {
            edt(() -> {
                KeyEvent event = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED);
                for (KeyListener listener : field.getKeyListeners()) {
                    listener.keyPressed(event);
                }
            });
        }
    }

    private String text(JEditorPane editor) throws Exception {
        String[] text = new String[1];
        edt(() -> text[0] = editor.getDocument().getText(0, editor.getDocument().getLength()));
        return text[0];
    }

    /**
     * The link is resolved against the current page as a click would resolve it, and the ACTIVATED
     * event goes straight to the editor's hyperlink listeners.
     */
    private void link(String href) throws Exception {
        edt(() -> editor().fireHyperlinkUpdate(new HyperlinkEvent(editor(), HyperlinkEvent.EventType.ACTIVATED,
                new URL(editor().getPage(), href), href)));
    }

    @Test
    public void installShowsIndexTreeAndToolBar() throws Exception {
        installDemo();
        assertEquals("Contents[Basics[Intro, Setup], More[Advanced]]", treeText());
        // Back and forward are buttons 1 and 2, and both start disabled on the first page.
        assertEquals(4, buttons().size());
        assertFalse(button(1).isEnabled());
        assertFalse(button(2).isEnabled());

        clickTree("Setup");
        assertPage("pages/setup.html");
        // zip must point at the new archive before install, because assertPage builds its expected
        // URL from it. This archive has no chapters, so the tree root reads "Articles".
        zip = HelpArchive.write(tmp.newFile("flat.zip"), "articles.xml",
                "<database><article name=\"only\" url=\"only.html\"/></database>",
                "index.html", HelpArchive.page("Flat", ""), "only.html", HelpArchive.page("Only", ""));
        install(zip);
        assertPage("index.html");
        assertEquals("Articles[Only]", treeText());
        search("onl", KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        assertPage("only.html");

        installDemo();
        // Reinstalling the demo brings back its index. Back after the full-text results returns to
        // index.html, the page shown before the search.
        search("widget", KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        assertTrue(text(editor()).contains("Search Results for widget"));
        edt(() -> button(1).doClick());
        assertPage("index.html");
    }

    @Test
    public void treeHomeGlossaryBackAndForward() throws Exception {
        installDemo();
        clickTree("Intro");
        assertPage("pages/intro.html");
        clickTree("Setup");
        assertPage("pages/setup.html");
        clickTree("Advanced");
        assertPage("pages/advanced.html");
        // Two backs from Advanced step through Setup to Intro in reverse visiting order; two
        // forwards then return to Advanced, where forward is disabled again.
        edt(() -> button(1).doClick());
        assertPage("pages/setup.html");
        edt(() -> button(1).doClick());
        assertPage("pages/intro.html");
        assertTrue(button(2).isEnabled());
        edt(() -> button(2).doClick());
        assertPage("pages/setup.html");
        edt(() -> button(2).doClick());
        assertPage("pages/advanced.html");
        assertFalse(button(2).isEnabled());

        // Home is button 0 and glossary button 3; opening the glossary adds a back step and leaves
        // nothing forward.
        edt(() -> button(0).doClick());
        assertPage("index.html");
        edt(() -> button(3).doClick());
        assertPage("glossary.html");
        assertTrue(viewer.getHistory().hasPrevious());
        assertFalse(viewer.getHistory().hasNext());
    }

    @Test
    public void quickSearchOpensArticlesAndTitles() throws Exception {
        installDemo();
        assertNotNull(viewer.getAutoComplete().getDictionary());
        // "SET" finds the Setup article despite the different case, and "steps" reaches the Intro
        // page through one of its titles.
        search("SET", KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        assertPage("pages/setup.html");
        search("steps", KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        assertPage("pages/intro.html");
    }

    @Test
    public void fullTextSearchListsArticlesAndBackLeavesResults() throws Exception {
        installDemo();
        clickTree("Advanced");
        assertPage("pages/advanced.html");
        // no article or title holds "widget": the full-text entry is the only suggestion
        search("widget", KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        // The results list Intro and Setup but not Advanced. Back from them returns to Advanced,
        // the page shown before the search.
        String results = text(editor());
        assertTrue(results, results.contains("Search Results for widget"));
        assertTrue(results, results.contains("Intro:Start here"));
        assertTrue(results, results.contains("Setup:"));
        assertFalse(results, results.contains("Advanced"));
        edt(() -> button(1).doClick());
        assertPage("pages/advanced.html");
    }

    @Test
    public void linksOpenArticlesAnchorsAndPages() throws Exception {
        // Set before installDemo so the setting applies when the archive is installed.
        viewer.setLoadHTMLInSwing(true);
        installDemo();
        clickTree("Intro");
        assertPage("pages/intro.html");
        // An anchor on the same page keeps the page, and a relative link with an anchor opens the
        // Setup article.
        link("#first");
        assertPage("pages/intro.html");
        link("setup.html#req");
        assertPage("pages/setup.html");
        edt(() -> button(1).doClick());
        assertPage("pages/intro.html");
        JEditorPane articles = editor();
        link("../extra/notes.html");
        // the page's own view takes the editor's place, swapped on the event thread
        JEditorPane[] shown = {articles};
        // Polls up to 250 times, 20 ms apart, until editor() returns a pane other than the article
        // editor; if it never changes, the loop simply ends and the assertPage below fails.
        for (int i = 0; i < 250 && shown[0] == articles; i++) {
            Thread.sleep(20);
            edt(() -> shown[0] = editor());
        }
        assertPage("extra/notes.html");
        assertTrue(text(editor()).contains("Not an article."));
        edt(() -> button(1).doClick());
        // Back from the non-article page shows Intro again in the original article editor, which
        // is back in place.
        assertPage(articles, "pages/intro.html");
        assertTrue(editor() == articles);
    }

    @Test
    public void contextHelpShowsRegisteredTopics() throws Exception {
        installDemo();
        JLabel label = new JLabel("field");
        // Registering a known topic returns true and stores its ID on the component under
        // HELP_CLIENT_PROPERTY; "help.lost" and an unknown ID both return false.
        assertTrue(viewer.registerContextHelp("help.req", label));
        assertEquals("help.req", label.getClientProperty(SwingHelpContentViewer.HELP_CLIENT_PROPERTY));
        assertFalse(viewer.registerContextHelp("help.lost", new JLabel()));
        assertFalse(viewer.registerContextHelp("unknown", new JLabel()));
        assertNotNull(viewer.createContextHelpButton().getIcon());
        // showHelpTopic opens the page the ID refers to: "help.req" leads to setup.html and
        // "help.intro" to intro.html.
        edt(() -> viewer.showHelpTopic("help.req", label));
        assertPage("pages/setup.html");
        edt(() -> viewer.showHelpTopic("help.intro", label));
        assertPage("pages/intro.html");
    }
}
