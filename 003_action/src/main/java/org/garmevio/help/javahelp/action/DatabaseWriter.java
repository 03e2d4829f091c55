/*
 * Writes the articles XML document: a database root carrying the index path and an optional style
 * sheet, then one article element per map ID in the map's iteration order, then a chapters tree
 * mirroring the TOC items. Chapters nest recursively, and each item that has an ID refers back to
 * an article through its description, the same text used as that article's name. writeContent is
 * the only entry point: it opens the writer that every private method uses, so none of them may
 * run before it.
 */
package org.garmevio.help.javahelp.action;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DatabaseWriter {

    private final File xml;
    /**
     * Set only by writeContent; the private methods assume it is open.
     */
    private BufferedWriter writer = null;
    private static final String TAB = "  ";
    private String indexPath = null;
    private String cssPath = null;
    private Map<String, MapIDElement> mapIDs = null;
    private List<TOCItem> items = null;

    public DatabaseWriter(File dir, File xml, Map<String, MapIDElement> mapIDs,
            List<TOCItem> items, String indexPath, String cssPath) {
        this.xml = xml;
        this.mapIDs = mapIDs;
        this.items = items;
        this.indexPath = indexPath;
        this.cssPath = cssPath;
    }

    /**
     * Opens and truncates the target file, writes the whole document in UTF-8, the encoding of an
     * XML file without declaration, then flushes and closes it, also when writing fails.
     */
    public void writeContent() throws IOException {
        this.writer = new BufferedWriter(new FileWriter(this.xml, StandardCharsets.UTF_8));
        try {
            this.populate();
            writer.flush();
        } finally {
            writer.close();
        }
    }

    private void createChapters() throws IOException {
        writer.append(TAB + "<chapters>");
        writer.newLine();
        // Chapter elements start at four spaces, one level inside the two-space chapters element.
        String tab = TAB + TAB;
        this.writeTOCItems(tab, this.items);
        writer.append(TAB + "</chapters>");
        writer.newLine();
    }

    /**
     * Recursive: each level of children is indented one TAB deeper than its parent, and a chapter
     * with an ID writes its own articleID after its children. Every leaf ID, and every non-null
     * chapter ID, must be a key of mapIDs; otherwise the lookup yields null and the description
     * call throws a NullPointerException.
     */
    private void writeTOCItems(String tab, List<TOCItem> items)
            throws IOException {
        Iterator<TOCItem> it = items.iterator();
        String tab2 = tab + TAB;
        while (it.hasNext()) {
            TOCItem item = it.next();
            if (!item.isLeaf()) {
                writer.append(tab + "<chapter name=\"" + item.getText() + "\">");
                writer.newLine();
                this.writeTOCItems(tab2, item.getChildren());
                if (item.getID() != null) {
                    // The reference uses the description, the value populate writes as the article
                    // name, so the two match.
                    String name = mapIDs.get(item.getID()).getDescription();
                    writer.append(tab2 + "<articleID id=\"" + name + "\"/>");
                    writer.newLine();
                }
                writer.append(tab + "</chapter>");
                writer.newLine();
            } else {
                String name = mapIDs.get(item.getID()).getDescription();
                writer.append(tab + "<articleID id=\"" + name + "\"/>");
                writer.newLine();
            }
        }
    }

    private void populate() throws IOException {
        // Without a style sheet the styleSheet attribute is left out entirely.
        if (this.cssPath == null) {
            writer.append("<database index=\"" + this.indexPath + "\">");
        } else {
            writer.append("<database index=\"" + this.indexPath
                    + "\" styleSheet=\"" + this.cssPath + "\">");
        }
        writer.newLine();
        Iterator<MapIDElement> it = mapIDs.values().iterator();
        while (it.hasNext()) {
            MapIDElement mapID = it.next();
            writer.append(TAB + "<article name=\"" + mapID.getDescription()
                    + "\" url=\"" + mapID.getPath() + "\" />");
            writer.newLine();
        }
        this.createChapters();
        writer.append("</database>");
        writer.newLine();
    }
}
