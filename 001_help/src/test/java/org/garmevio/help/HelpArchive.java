/*
 * Builds help archives for the tests as zip files on disk. write stores pairs of entry name and
 * UTF-8 content; page wraps a title and a body in a minimal HTML page; demo uses both to lay out
 * an archive that exercises most of what the factory reads, whose archive URL the tests then pass
 * on.
 */
package org.garmevio.help;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes a help archive for the tests from pairs of entry name and content.
 */
public class HelpArchive {

    public static URL write(File file, String... entries) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come as name, content pairs; an odd count fails at the missing content.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // The plain file URL of the archive, which the tests turn into jar: URLs of its entries.
        return file.toURI().toURL();
    }

    public static String page(String title, String body) {
        return "<html><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    /**
     * A help archive with chapters, an include, refs, titles, a glossary and full-text search.
     */
    public static URL demo(File file) throws IOException {
        // The ref "Intro" differs in case from the article "intro", "help.lost" names no article,
        // more.xml is included before the articles, the intro page links to an anchor, to another
        // page and up out of pages/, and "widget" appears in different cases on the intro, setup
        // and glossary pages.
        return write(file, "articles.xml",
                "<database index=\"index.html\" glossary=\"glossary.html\" fullTextSearch=\"search\">"
                + "<include url=\"more.xml\"/>"
                + "<article name=\"intro\" url=\"pages/intro.html\" header=\"Start here\">"
                + "<title name=\"First steps\" id=\"first\"/><altTitle name=\"Beginning\"/></article>"
                + "<article name=\"setup\" url=\"pages/setup.html\"><title name=\"Requirements\" id=\"req\"/></article>"
                + "<ref id=\"help.intro\" article=\"Intro\"/><ref id=\"help.req\" article=\"setup\" title=\"req\"/>"
                + "<ref id=\"help.lost\" article=\"nowhere\"/>"
                + "<chapters><chapter name=\"Basics\"><articleID id=\"intro\"/><articleID id=\"Setup\"/></chapter></chapters>"
                + "</database>",
                "more.xml", "<database><article name=\"advanced\" url=\"pages/advanced.html\"/>"
                + "<chapters><chapter name=\"More\"><articleID id=\"advanced\"/></chapter></chapters></database>",
                "index.html", page("Welcome", "<p>Index page.</p>"),
                "glossary.html", page("Glossary", "<p>Widget: a thing.</p>"),
                "pages/intro.html", page("Introduction", "<p><a href=\"setup.html#req\">requirements</a> "
                        + "<a href=\"#first\">first</a> <a href=\"../extra/notes.html\">notes</a></p>"
                        + "<h2><a name=\"first\">First steps</a></h2><p>Start the widget engine.</p>"),
                "pages/setup.html", page("Setup", "<h2><a name=\"req\">Requirements</a></h2><p>A WIDGET socket.</p>"),
                "pages/advanced.html", page("Advanced", "<p>Tuning, see <a href=\"secret.html\">more</a>.</p>"),
                "extra/notes.html", page("Notes", "<p>Not an article.</p>"));
    }
}
