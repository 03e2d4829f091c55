/*
 * Stand-in for the one member that 003_action calls of an outside file utilities library, which
 * can't be had here. Written from its caller: it names the entries of JavaHelp.zip.
 */
package org.mdiutil.io;

import java.io.File;

public class FileUtilities {

    private FileUtilities() {
    }

    /**
     * The path of file relative to dir, with '/' separators.
     */
    public static String getRelativePath(File dir, File file) {
        String path = dir.getAbsoluteFile().toPath().normalize()
                .relativize(file.getAbsoluteFile().toPath().normalize()).toString();
        return path.replace(File.separatorChar, '/');
    }
}
