package org.garmevio.help.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * An article: one page of the help archive.
 */

public class Article {

	private final String name;
	private final String description;
	private final URL url;
	private String header = null;
	private final Map<String, String> titles = new LinkedHashMap<String, String>();
	private final List<String> altTitles = new ArrayList<String>();

	/**
	 * A page that is not listed as an article, such as the index or the glossary.
	 */
	public Article(URL url) {
		this(null, null, url);
	}

	public Article(String name, String description, URL url) {
		this.name = name;
		this.description = description;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public URL getURL() {
		return url;
	}

	public String getURLAsString() {
		return url.toExternalForm();
	}

	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * The empty text when the article has no header.
	 */
	public String getHeader() {
		return header == null ? "" : header;
	}

	public void addTitle(String name, String id) {
		titles.put(name, id);
	}

	/**
	 * Title names mapped to their anchor ids, in the order they were added.
	 */
	public Map<String, String> getTitles() {
		return titles;
	}

	public void addAltTitle(String name) {
		altTitles.add(name);
	}
}
