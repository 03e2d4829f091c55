package org.garmevio.help.utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/*
 * URLs of help archive entries, and what the help reads of its pages.
 */

public class HelpUtilities {

	private HelpUtilities() {
	}

	/**
	 * The jar: URL of the entry at path inside the archive.
	 */
	public static URL getEntryURL(URL archive, String path) throws MalformedURLException {
		if(path.startsWith("/")) {
			path = path.substring(1);
		}
		return new URL("jar:" + archive.toExternalForm() + "!/" + path);
	}

	/**
	 * The lookup key of a name, so that "Intro" and "intro" meet.
	 */
	public static String normalizeString(String name) {
		return name.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * True when the URL points into the archive at base.
	 */
	public static boolean isRelative(URL base, URL url) {
		return url.toExternalForm().startsWith("jar:" + base.toExternalForm() + "!/");
	}

	public static boolean isJarProtocol(URL url) {
		return "jar".equals(url.getProtocol());
	}

	/**
	 * The extension of the URL's last path segment, or null when it has none.
	 */
	public static String getFileExtension(URL url) {
		String path = url.getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		int index = name.lastIndexOf('.');
		return index == -1 || index == name.length() - 1 ? null : name.substring(index + 1);
	}

	/**
	 * Resolves "." and ".." segments in the entry path of a jar: URL, or in the path of another.
	 */
	public static URL normalize(URL url) {
		String s = url.toExternalForm();
		int start = s.indexOf("!/");
		start = start == -1 ? s.indexOf(':') + 1 : start + 2;
		Deque<String> segments = new ArrayDeque<String>();
		for(String segment : s.substring(start).split("/", -1)) {
			if(segment.equals("..") && !segments.isEmpty()) {
				segments.removeLast();
			} else if(!segment.equals(".") && !segment.equals("..")) {
				segments.addLast(segment);
			}
		}
		try {
			return new URL(s.substring(0, start) + String.join("/", segments));
		} catch(MalformedURLException e) {
			return url;
		}
	}

	/**
	 * The style sheet that the page links to, or null when it links to none or can't be read.
	 */
	public static URL getStyleSheet(URL page) {
		final URL[] styleSheet = new URL[1];
		try {
			parse(page, new HTMLEditorKit.ParserCallback() {
				@Override
				public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet attr, int pos) {
					Object rel = attr.getAttribute(HTML.Attribute.REL);
					Object href = attr.getAttribute(HTML.Attribute.HREF);
					if(tag == HTML.Tag.LINK && styleSheet[0] == null && href != null
							&& rel != null && rel.toString().equalsIgnoreCase("stylesheet")) {
						try {
							styleSheet[0] = new URL(page, href.toString());
						} catch(MalformedURLException e) {
						}
					}
				}
			});
		} catch(IOException e) {
		}
		return styleSheet[0];
	}

	/**
	 * The text of the page, without its markup.
	 */
	public static String getText(URL page) throws IOException {
		final StringBuilder text = new StringBuilder();
		parse(page, new HTMLEditorKit.ParserCallback() {
			@Override
			public void handleText(char[] data, int pos) {
				text.append(data).append(' ');
			}
		});
		return text.toString();
	}

	private static void parse(URL page, HTMLEditorKit.ParserCallback callback) throws IOException {
		try(Reader reader = new InputStreamReader(page.openStream(), StandardCharsets.UTF_8)) {
			new ParserDelegator().parse(reader, callback, true);
		}
	}

	/**
	 * True when the running Java is at least the version given, in the "1.8.0_102" or the
	 * "17.0.15" style.
	 */
	public static boolean isAtLeastVersion(String version) {
		int[] running = versionNumbers(System.getProperty("java.version"));
		int[] wanted = versionNumbers(version);
		for(int i = 0; i < Math.max(running.length, wanted.length); i++) {
			int r = i < running.length ? running[i] : 0;
			int w = i < wanted.length ? wanted[i] : 0;
			if(r != w) {
				return r > w;
			}
		}
		return true;
	}

	/**
	 * "1.8.0_102" gives 8, 0, 102: the leading 1 of the old style is dropped.
	 */
	private static int[] versionNumbers(String version) {
		String[] parts = version.split("[._+-]");
		int first = parts.length > 1 && parts[0].equals("1") ? 1 : 0;
		int[] numbers = new int[parts.length - first];
		for(int i = first; i < parts.length; i++) {
			String digits = parts[i].replaceAll("\\D.*", "");
			numbers[i - first] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
		}
		return numbers;
	}
}
