package org.garmevio.help.javahelp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Paths of entries inside a helpset archive, which always use '/' whatever the platform.
 */
public class JavaHelpUtils {

    private JavaHelpUtils() {
    }

    /**
     * The folder of an archive entry: "help/hs.hs" gives "help", a top-level entry gives "".
     */
    public static String getParent(String entryPath) {
        int index = entryPath.lastIndexOf('/');
        return index == -1 ? "" : entryPath.substring(0, index);
    }

    /**
     * The entry path of path inside the folder parent.
     */
    public static String getChild(String parent, String path) {
        return parent.isEmpty() ? path : parent + "/" + path;
    }

    /**
     * Writes the bytes of the entry to the target file, replacing it if it exists.
     */
    public static void copy(File target, ZipFile zip, ZipEntry entry) throws IOException {
        try (InputStream in = zip.getInputStream(entry)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
