/*
 * Converts a JavaHelp help set, read as a zip archive, into an output directory plus a zip of it.
 * apply can first empty the directory, then parses the helpset entry and the map and TOC files it
 * names, filling mapIDs, items and index. From these DatabaseWriter writes articles.xml; the
 * archive's remaining content files are then extracted beside it, and the whole directory is
 * zipped as JavaHelp.zip in its parent folder. Problems found while parsing accumulate in
 * exceptions, which apply returns.
 */
package org.garmevio.help.javahelp.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.garmevio.help.javahelp.JavaHelpUtils;
import org.mdiutil.io.FileUtilities;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class HelpGenerationAction {

    private File helpSet;
    private File selectedDirectory;
    /**
     * Name of the helpset entry inside the archive; if it is absent, parsing ends with
     * FileNotFoundException.
     */
    private String hsEntry;
    /**
     * Passed unchanged as the style sheet attribute; null leaves it out.
     */
    private String cssEntry;
    /**
     * Null until the helpset is parsed, then the helpset handler's own list, to which map and TOC
     * problems are added.
     */
    private List<SAXParseException> exceptions = null;
    /**
     * Keyed by map ID target; as a TreeMap it makes DatabaseWriter write the articles sorted by
     * ID.
     */
    private Map<String, MapIDElement> mapIDs = new TreeMap<>();
    private List<TOCItem> items = new ArrayList<>();
    /**
     * First TOC item that has a target; its map path becomes the database index attribute.
     */
    private TOCItem index = null;
    private boolean clean = false;

    public HelpGenerationAction(
            File helpSet, File selectedDirectory, String hsEntry, String cssEntry, boolean clean) {
        this.helpSet = helpSet;
        this.selectedDirectory = selectedDirectory;
        this.hsEntry = hsEntry;
        this.cssEntry = cssEntry;
        this.clean = clean;
    }

    /**
     * Deletes the files and subdirectories of the output directory but keeps the directory itself;
     * each subdirectory is emptied first because File.delete does not remove a non-empty
     * directory.
     */
    private void cleanContent() {
        for (File file : selectedDirectory.listFiles()) {
            if (file.isFile()) {
                file.delete();
            } else {
                this.deleteDirectory(file);
                file.delete();
            }
        }
    }

    /**
     * Same depth-first removal one level down; the caller deletes theDir itself afterwards.
     */
    private void deleteDirectory(File theDir) {
        for (File file : theDir.listFiles()) {
            if (file.isFile()) {
                file.delete();
            } else {
                this.deleteDirectory(file);
                file.delete();
            }
        }
    }

    /**
     * Order matters. Parsing fills mapIDs, items and index, which createHelpContent needs, and the
     * zip is built from what createHelpContent wrote. An IOException, or a file that cannot be
     * parsed, skips the remaining steps and is only printed.
     */
    public List<SAXParseException> apply() {
        try {
            if (this.clean) {
                this.cleanContent();
            }
            this.parseHelpSet();
            this.createHelpContent();
            this.createZipFile();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Null when the failure came before the helpset was parsed, for example when its entry is
        // missing.
        return exceptions;
    }

    private void createHelpContent() throws IOException {
        File xmlFile = new File(this.selectedDirectory, "articles.xml");
        // The index item's ID must be a map ID key; its map path becomes the database index.
        String indexPath = mapIDs.get(index.getID()).getPath();
        DatabaseWriter writer = new DatabaseWriter(selectedDirectory, xmlFile,
                mapIDs, items, indexPath, cssEntry);
        writer.writeContent();

        // Runs after articles.xml exists; the copy skips every .xml entry, so it cannot replace
        // that file.
        copyJarContent();
    }

    /**
     * Extracts each archive entry except map (.jhm), XML, helpset (.hs), manifest (.mf) and
     * directory entries; suffixes are compared in lower case, so TOC.XML is skipped too.
     */
    private void copyJarContent() throws IOException {
        try (ZipFile zipFile = new ZipFile(helpSet)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String path = entry.getName();
                String pathLC = path.toLowerCase();
                if (pathLC.endsWith(".jhm")) {
                    continue;
                }
                if (pathLC.endsWith(".xml")) {
                    continue;
                }
                if (pathLC.endsWith(".hs")) {
                    continue;
                }
                if (pathLC.endsWith(".mf")) {
                    continue;
                }
                if (pathLC.endsWith("/")) {
                    continue;
                }
                File file = new File(this.selectedDirectory, path);
                // An entry name such as ../x.html resolves outside the output directory after
                // canonicalization and is not extracted.
                if (!this.isInsideSelectedDirectory(file)) {
                    continue;
                }
                // Directory entries are skipped above, so each file's folders are created here as
                // needed.
                File dir = file.getParentFile();
                if (!dir.exists()) {
                    this.createDirectory(dir);
                }
                JavaHelpUtils.copy(file, zipFile, entry);
            }
        }
    }

    /**
     * Canonical paths resolve .. segments and symbolic links before the test; Path.startsWith
     * compares whole name elements, so a sibling folder out2 does not count as inside out.
     */
    private boolean isInsideSelectedDirectory(File file) throws IOException {
        return file.getCanonicalFile().toPath()
                .startsWith(this.selectedDirectory.getCanonicalFile().toPath());
    }

    /**
     * Recurses up through missing ancestors until it reaches the output directory or an existing
     * folder, then creates each level on the way back, parents first.
     */
    private void createDirectory(File dir) {
        File parent = dir.getParentFile();
        if (!parent.equals(this.selectedDirectory)) {
            if (!parent.exists()) {
                this.createDirectory(parent);
            }
        }
        dir.mkdir();
    }

    private void createZipFile() throws IOException {
        // The zip is placed beside the output directory, not inside it, so it is not added to
        // itself.
        File parent = this.selectedDirectory.getParentFile();
        File zipFile = new File(parent, "JavaHelp.zip");
        // One 1024-byte buffer is reused for every file copied into the zip.
        byte[] buf = new byte[1024];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            this.zipFile(this.selectedDirectory, buf, out, this.selectedDirectory);
        }
    }

    /**
     * Walks the tree depth-first; each regular file becomes one entry named by its path relative
     * to outputDir, so empty directories produce no entries.
     */
    private void zipFile(File outputDir, byte[] buf, ZipOutputStream out, File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null on an I/O error, so that case adds nothing, like an empty
            // folder.
            if ((children == null) || (children.length == 0)) {
                return;
            }
            for (int i = 0; i < children.length; i++) {
                File child = children[i];
                this.zipFile(outputDir, buf, out, child);
            }
        } else {
            try (FileInputStream in = new FileInputStream(file.getCanonicalPath())) {
                String path = FileUtilities.getRelativePath(outputDir, file);
                out.putNextEntry(new ZipEntry(path));
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.closeEntry();
            }

        }
    }

    private void parseHelpSet() throws IOException {
        SAXParserFactory fac = SAXParserFactory.newInstance();
        // Validation is off; the features below also stop the parser from loading an external DTD
        // or external entities.
        fac.setValidating(false);
        // Closing the zip file also closes the entry streams read from it.
        try (ZipFile zipFile = new ZipFile(helpSet)) {
            // The feature calls sit inside the try so a rejected feature reaches the catch below;
            // the factory settings apply to every parser made from fac, including those for map
            // and TOC files.
            fac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
            fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            ZipEntry entry = zipFile.getEntry(hsEntry);
            if (entry == null) {
                throw new FileNotFoundException(hsEntry);
            }
            InputStream stream = zipFile.getInputStream(entry);
            SAXParser parser = fac.newSAXParser();
            // Map and TOC locations in the helpset are resolved relative to the folder of the
            // helpset entry.
            String parentURL = JavaHelpUtils.getParent(entry.getName());
            HelpsetHandler handler = new HelpsetHandler(parentURL);
            parser.parse(stream, handler);
            this.exceptions = handler.getExceptions();

            // Map IDs and TOC items must both be loaded before updateMapIDs, which reads both.
            this.parseMapIDs(fac, zipFile, handler.getMapRefs());
            this.parseTOCItems(fac, zipFile, handler.getTOCs());
            this.updateMapIDs(items);
        } catch (ParserConfigurationException | SAXException ex) {
            // A file that cannot be parsed ends the conversion, and apply returns its problem.
            if (ex instanceof SAXParseException) {
                if (this.exceptions == null) {
                    this.exceptions = new ArrayList<>();
                }
                this.exceptions.add((SAXParseException) ex);
            }
            throw new IOException(ex);
        }
    }

    /**
     * Depth-first over the TOC tree: each item whose ID is a map key and that has text renames
     * that map element; if two items share an ID, the later one in document order wins. Example:
     * map ID intro and a tocitem with text Introduction and target intro give an article named
     * Introduction.
     */
    private void updateMapIDs(List<TOCItem> items) {
        Iterator<TOCItem> it = items.iterator();
        while (it.hasNext()) {
            TOCItem item = it.next();
            String id = item.getID();
            if (id != null) {
                if (this.mapIDs.containsKey(id)) {
                    if (item.getText() != null) {
                        MapIDElement mapID = this.mapIDs.get(id);
                        mapID.setDescription(item.getText());
                    }
                }
            }
            if (!item.isLeaf()) {
                this.updateMapIDs(item.getChildren());
            }
        }
    }

    /**
     * One handler reads every map file, so later files add to earlier entries and replace any with
     * a repeated target; its parent URL is reset before each parse so each url resolves against
     * its own map's folder.
     */
    private void parseMapIDs(SAXParserFactory fac, ZipFile zipFile, List<String> maprefURLs) throws IOException, ParserConfigurationException, SAXException {
        MapIDsHandler handler = new MapIDsHandler();
        Iterator<String> it = maprefURLs.iterator();
        while (it.hasNext()) {
            String urlS = it.next();
            ZipEntry entry = zipFile.getEntry(urlS);
            if (entry == null) {
                throw new FileNotFoundException(urlS);
            }
            InputStream stream = zipFile.getInputStream(entry);
            SAXParser parser = fac.newSAXParser();
            String parentURL = JavaHelpUtils.getParent(entry.getName());
            handler.setParentURL(parentURL);
            parser.parse(stream, handler);
        }
        mapIDs.putAll(handler.getMapIDs());
        // Relies on exceptions already holding the helpset handler's list.
        this.exceptions.addAll(handler.getExceptions());
    }

    /**
     * One TOC handler reads all TOC files, so top-level items from each file are appended in order
     * and its index is the first targeted item across all of them.
     */
    private void parseTOCItems(SAXParserFactory fac, ZipFile zipFile, List<String> tocsURLS) throws IOException, ParserConfigurationException, SAXException {
        TOCHandler handler = new TOCHandler();
        Iterator<String> it = tocsURLS.iterator();
        while (it.hasNext()) {
            String urlS = it.next();
            ZipEntry entry = zipFile.getEntry(urlS);
            if (entry == null) {
                throw new FileNotFoundException(urlS);
            }
            InputStream stream = zipFile.getInputStream(entry);
            SAXParser parser = fac.newSAXParser();
            parser.parse(stream, handler);
        }
        this.items.addAll(handler.getTocItems());
        this.exceptions.addAll(handler.getExceptions());
        // An index that is already set is kept.
        if (this.index == null) {
            this.index = handler.getIndex();
        }
    }
}
