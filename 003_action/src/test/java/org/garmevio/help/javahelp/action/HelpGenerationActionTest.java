/*
 * Tests HelpGenerationAction, which turns a JavaHelp helpset inside a jar into an articles.xml in
 * the target folder and a JavaHelp.zip in that folder's parent. Each test builds a jar whose fixed
 * helpset points at a map and a TOC under doc/, next to three pages, and varies only the map and
 * the TOC. apply returns the problems it found as SAXParseExceptions, an empty list when there are
 * none.
 */
package org.garmevio.help.javahelp.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class HelpGenerationActionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Map and TOC locations are relative to the helpset's folder doc/, so a map URL "pages/a.html"
     * becomes "doc/pages/a.html" in the output.
     */
    private static final String HS = "<helpset><maps><mapref location=\"map.jhm\"/></maps>"
            + "<view><type>javax.help.TOCView</type><data>toc.xml</data></view></helpset>";

    /**
     * The fixed name "help.jar" allows one jar per test.
     */
    private File jar(String map, String toc) throws IOException {
        File jar = tmp.newFile("help.jar");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            String[][] entries = {{"doc/hs.hs", HS}, {"doc/map.jhm", "<map>" + map + "</map>"},
                {"doc/toc.xml", "<toc>" + toc + "</toc>"}, {"doc/pages/a.html", "<p>a</p>"},
                {"doc/pages/b.html", "<p>b</p>"}, {"doc/pages/c.html", "<p>c</p>"}};
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return jar;
    }

    private static final String MAP = "<mapID target=\"a\" url=\"pages/a.html\"/>"
            + "<mapID target=\"b\" url=\"pages/b.html\"/><mapID target=\"c\" url=\"pages/c.html\"/>";

    private List<SAXParseException> convert(File jar, File dir) {
        return new HelpGenerationAction(jar, dir, "doc/hs.hs", null, true).apply();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void convertsHelpsetIntoDatabaseAndZip() throws Exception {
        File dir = tmp.newFolder("out", "content");
        File stale = new File(dir, "stale.txt");
        // A file left in the target folder beforehand, which the conversion is expected to remove.
        Files.write(stale.toPath(), new byte[] {1});
        List<SAXParseException> problems = convert(jar(MAP, "<tocitem text=\"Start\" target=\"a\"/>"
                + "<tocitem text=\"Guide\" target=\"b\"><tocitem text=\"Details\" target=\"c\"/></tocitem>"), dir);

        assertEquals(Collections.emptyList(), problems);
        String xml = read(new File(dir, "articles.xml"));
        // The index is the first TOC target, page a.
        assertTrue(xml, xml.startsWith("<database index=\"doc/pages/a.html\">"));
        assertTrue(xml, xml.contains("<article name=\"Guide\" url=\"doc/pages/b.html\" />"));
        // A TOC item with both a target and children becomes a chapter holding its children
        // followed by its own article.
        String chapters = "<chapters>\n    <articleID id=\"Start\"/>\n    <chapter name=\"Guide\">\n"
                + "      <articleID id=\"Details\"/>\n      <articleID id=\"Guide\"/>\n    </chapter>\n  </chapters>";
        // Carriage returns are stripped so the comparison holds with either line ending.
        assertTrue(xml, xml.replace("\r", "").contains(chapters));
        assertTrue(!stale.exists());

        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(dir.getParentFile(), "JavaHelp.zip"))) {
            zip.stream().forEach(e -> names.add(e.getName()));
        }
        Collections.sort(names);
        // The zip holds articles.xml and the pages, but not the helpset, map or TOC files.
        assertEquals(List.of("articles.xml", "doc/pages/a.html", "doc/pages/b.html", "doc/pages/c.html"), names);
    }

    @Test
    public void indexIsFirstTargetInDocumentOrderAndHeadingsNest() throws Exception {
        File dir = tmp.newFolder("out");
        // The heading has no target, so the index is taken from the first target in document
        // order, c, not from the top-level item a.
        convert(jar(MAP, "<tocitem text=\"Heading\"><tocitem text=\"Deep\" target=\"c\"/></tocitem>"
                + "<tocitem text=\"Later\" target=\"a\"/>"), dir);
        String xml = read(new File(dir, "articles.xml"));
        assertTrue(xml, xml.startsWith("<database index=\"doc/pages/c.html\">"));
        assertTrue(xml, xml.replace("\r", "").contains("<chapter name=\"Heading\">\n      <articleID id=\"Deep\"/>\n    </chapter>"));
        // b is in no TOC item, so its article keeps its map ID as name
        assertTrue(xml, xml.contains("<article name=\"b\" url=\"doc/pages/b.html\" />"));
    }

    @Test
    public void problemsOfMapAndTocAreReturnedOnceEach() throws Exception {
        // The mapID without url and the tocitem without text are expected to give three messages
        // in this order, each reported once.
        List<SAXParseException> problems = convert(jar(MAP + "<mapID target=\"nourl\"/>",
                "<tocitem text=\"Start\" target=\"a\"/><tocitem target=\"b\"></tocitem>"), tmp.newFolder("out"));
        List<String> messages = new ArrayList<>();
        for (SAXParseException problem : problems) {
            messages.add(problem.getMessage());
        }
        assertEquals(List.of("Incorrect mapID definition", "Incorrect tocitem definition",
                "Incorrect tocitem structure"), messages);
    }

    @Test
    public void tocTextWithMarkupCharactersIsWrittenAsText() throws Exception {
        File dir = tmp.newFolder("out");
        convert(jar(MAP, "<tocitem text=\"Q &amp; &lt;A&gt; &quot;x&quot;\" target=\"a\">"
                + "<tocitem text=\"C\" target=\"c\"/></tocitem>"), dir);
        // Parsing the output back with DOM checks that the escaped characters come out as the
        // original text.
        NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dir, "articles.xml")).getElementsByTagName("*");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            // Appends name and id together, since each element type carries only one of the two.
            names.add(element.getTagName() + " " + element.getAttribute("name") + element.getAttribute("id"));
        }
        assertTrue(names.toString(), names.containsAll(List.of("article Q & <A> \"x\"",
                "chapter Q & <A> \"x\"", "articleID Q & <A> \"x\"")));
    }

    @Test
    public void malformedTocEndsTheConversionAndIsReturned() throws Exception {
        File dir = tmp.newFolder("out", "content");
        List<SAXParseException> problems = convert(jar(MAP, "<tocitem text=\"Start\" target=\"a\">"), dir);
        assertEquals(1, problems.size());
        assertEquals(1, problems.get(0).getLineNumber());
        assertFalse(new File(dir, "articles.xml").exists());
        assertFalse(new File(dir.getParentFile(), "JavaHelp.zip").exists());
    }
}
