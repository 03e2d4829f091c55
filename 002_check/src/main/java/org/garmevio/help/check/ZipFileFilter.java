/*
 * Lets a file chooser show only zip and jar files, plus directories for browsing.
 */
package org.garmevio.help.check;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**filter zip and jar files*/
public class ZipFileFilter extends FileFilter {

	@Override
	public boolean accept(File file) {
		if (file.isDirectory())
			return true;
		String path = file.getName();
		int index = path.lastIndexOf('.');
		// A name without a dot, or one ending in a dot, has no extension.
		if (index == -1)
			return false;
		if (index == (path.length() - 1))
			return false;

		String ext = path.substring(index + 1).toLowerCase();
		return (ext.equals("jar") || ext.equals("zip"));
	}

	@Override
	public String getDescription() {
		return "zip and jar files";
	}

}
