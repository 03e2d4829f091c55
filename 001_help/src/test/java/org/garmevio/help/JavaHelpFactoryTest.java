/*
 * Tests JavaHelpFactory on archives written by HelpArchive: what create reads into an
 * ArticlesModel, its defaults, the XML encoding, lookups by name and page, the order of includes,
 * merging a second archive, and the full-text search. Each test writes its zip into a temporary
 * folder and compares the model against jar: URLs of the archive's entries and against a string
 * rendering of the chapter tree.
 */
package org.garmevio.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.garmevio.help.model.Article;
import org.garmevio.help.model.ArticlesModel;
import org.garmevio.help.model.Chapter;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaHelpFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the jar: URL text that HelpUtilities.getEntryURL gives for a path without a leading
     * slash.
     */
    private static String entry(URL archive, String path) {
        return "jar:" + archive + "!/" + path;
    }

    /**
     * Renders a chapter as a list: each sub-chapter as its name followed by its own list, then
     * each article's description. A chapter Basics holding Intro and Setup renders as
     * "Basics[Intro, Setup]".
     */
    private static List<String> tree(Chapter chapter) {
        List<String> names = new ArrayList<>();
        for (Chapter child : chapter.getChapters()) {
            names.add(child.getName() + tree(child));
        }
        for (Article article : chapter.getArticles()) {
            names.add(article.getDescription());
        }
        return names;
    }

    @Test
    public void createReadsTheDatabase() throws Exception {
        URL zip = HelpArchive.demo(tmp.newFile("help.zip"));
        ArticlesModel model = new JavaHelpFactory(zip).create();

        // The article declared in the included more.xml comes after intro and setup, even though
        // the include element stands first in the database.
        assertEquals(List.of("intro", "setup", "advanced"), new ArrayList<>(model.getArticles().keySet()));
        Article intro = model.getArticle("Intro");
        // The description is expected as the name with its first letter upper case.
        assertEquals("Intro", intro.getDescription());
        assertEquals("Start here", intro.getHeader());
        assertEquals(Map.of("First steps", "first"), intro.getTitles());
        assertEquals(entry(zip, "pages/intro.html"), intro.getURLAsString());
        assertEquals(entry(zip, "index.html"), model.getIndex().getURLAsString());
        assertEquals(entry(zip, "glossary.html"), model.getGlossary().getURLAsString());
        // No styleSheet attribute is given, so a default entry path is expected.
        assertEquals(entry(zip, "resources/stylesheet.css"), model.getStyleSheet().toString());
        assertTrue(model.hasFullTextSearch());
        assertEquals(List.of("Basics[Intro, Setup]", "More[Advanced]"), tree(model.getRootChapter()));
        // The ref to "setup" must resolve to the very same Article object, not a copy.
        assertSame(model.getArticle("setup"), model.getHelpRef("help.req").getArticle());
        assertEquals("req", model.getHelpRef("help.req").getTitle());
        // A ref naming an article that does not exist is expected to be dropped.
        assertFalse(model.hasHelpRef("help.lost"));
    }

    @Test
    public void defaultsAndFlatDatabase() throws Exception {
        URL zip = HelpArchive.write(tmp.newFile("flat.zip"), "articles.xml",
                "<database styleSheet=\"my.css\"><article name=\"a\" url=\"a.html\"/></database>");
        JavaHelpFactory factory = new JavaHelpFactory(zip);
        ArticlesModel model = factory.create();
        // A second create must return the same model rather than reading the archive again.
        assertSame(model, factory.create());
        assertEquals(entry(zip, "index.html"), model.getIndex().getURLAsString());
        // The styleSheet attribute is resolved against the root of the archive.
        assertEquals(entry(zip, "my.css"), model.getStyleSheet().toString());
        // A database without chapters leaves the root empty.
        assertFalse(model.hasChapters());
        assertFalse(model.hasGlossary());
        assertFalse(model.hasFullTextSearch());
    }

    @Test
    public void databaseIsDecodedAsItsDeclarationSays() throws Exception {
        File file = tmp.newFile("latin.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("articles.xml"));
            // The bytes are ISO-8859-1, so reading them as UTF-8 would garble "é" and "Ü".
            out.write(("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><database>"
                    + "<article name=\"café\" url=\"a.html\"><title name=\"Über\" id=\"u\"/></article></database>")
                    .getBytes(StandardCharsets.ISO_8859_1));
        }
        // The lookup by "café" only works if the name was decoded as the declaration says.
        Article article = new JavaHelpFactory(file.toURI().toURL()).create().getArticle("café");
        assertEquals("Café", article.getDescription());
        assertEquals(Map.of("Über", "u"), article.getTitles());
    }

    @Test
    public void lookupsByNameAndByPage() throws Exception {
        URL zip = HelpArchive.demo(tmp.newFile("help.zip"));
        ArticlesModel model = new JavaHelpFactory(zip).create();
        Article setup = model.getArticle("setup");
        // The name lookup is expected to trim and ignore case.
        assertTrue(model.hasArticle(" SETUP "));
        // The anchor "#req" is ignored when matching a URL to its page.
        assertSame(setup, model.getArticle(new URL(entry(zip, "pages/setup.html#req"))));
        assertSame(model.getIndex(), model.getArticle(new URL(entry(zip, "index.html"))));
        assertSame(model.getGlossary(), model.getArticle(new URL(entry(zip, "glossary.html"))));
        // notes.html is linked from an article but is not one itself, so no article is found.
        assertNull(model.getArticle(new URL(entry(zip, "extra/notes.html"))));
        assertNull(model.getArticle("nowhere"));
    }

    @Test
    public void includesAreReadDepthFirstAfterTheirDatabase() throws Exception {
        URL zip = HelpArchive.write(tmp.newFile("inc.zip"),
                "articles.xml", "<database><include url=\"a.xml\"/><include url=\"b.xml\"/>"
                + "<article name=\"main\" url=\"m.html\"/><chapters><chapter name=\"Main\"><articleID id=\"main\"/>"
                + "</chapter></chapters></database>",
                "a.xml", "<database><include url=\"c.xml\"/><chapters><chapter name=\"A\"/></chapters></database>",
                "b.xml", "<database><chapters><chapter name=\"B\"/></chapters></database>",
                "c.xml", "<database><chapters><chapter name=\"C\"/></chapters></database>");
        ArticlesModel model = new JavaHelpFactory(zip).create();
        // The including database's own chapters come first, then each include in order, with an
        // include's own includes right after it: a.xml brings A and then C from c.xml, before B.
        assertEquals(List.of("Main[Main]", "A[]", "C[]", "B[]"), tree(model.getRootChapter()));
    }

    @Test
    public void mergeAddsArticlesAndChaptersAfterCreate() throws Exception {
        URL first = HelpArchive.write(tmp.newFile("first.zip"), "articles.xml",
                "<database><article name=\"a\" url=\"a.html\"/></database>");
        URL second = HelpArchive.write(tmp.newFile("second.zip"), "db/other.xml",
                "<database><article name=\"b\" url=\"b.html\"/>"
                + "<chapters><chapter name=\"Second\"><articleID id=\"b\"/><articleID id=\"a\"/></chapter></chapters></database>");
        JavaHelpFactory factory = new JavaHelpFactory(first);
        // Merging before create is refused.
        assertFalse(factory.merge(second, "db/other.xml"));
        ArticlesModel model = factory.create();
        assertTrue(factory.merge(second, "db/other.xml"));

        assertEquals(List.of("a", "b"), new ArrayList<>(model.getArticles().keySet()));
        // The merged article's URL points into the second archive, and its database path
        // "db/other.xml" does not shift where b.html is looked for.
        assertEquals(entry(second, "b.html"), model.getArticle("b").getURLAsString());
        assertTrue(model.hasChapters());
        // A merged chapter can refer to an article of the first archive, here "a".
        assertEquals(List.of("Second[B, A]"), tree(model.getRootChapter()));
    }

    @Test
    public void searchMatchesPageTextIgnoringCaseInModelOrder() throws Exception {
        ArticlesModel model = new JavaHelpFactory(HelpArchive.demo(tmp.newFile("help.zip"))).create();
        List<String> found = new ArrayList<>();
        for (Article article : model.search("Widget")) {
            found.add(article.getName());
        }
        // setup matches through "WIDGET" in upper case; the glossary page also says "Widget" but
        // is not in the article map, and advanced never says it.
        assertEquals(List.of("intro", "setup"), found);
        // markup is not text: the link target "secret.html" does not match
        assertEquals(List.of(), model.search("secret"));
    }
}
