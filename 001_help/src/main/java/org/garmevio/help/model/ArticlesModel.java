package org.garmevio.help.model;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.garmevio.help.utils.HelpUtilities;

/*
 * The articles of a help archive, their chapters and their help references.
 */

public class ArticlesModel {

	private final URL baseURL;
	private final Map<String, Article> articles = new LinkedHashMap<String, Article>();
	private final Map<String, HelpRef> helpRefs = new HashMap<String, HelpRef>();
	/**
	 * The root exists from the start: the handlers push it before any chapter is read, and a
	 * merge adds its chapters to it.
	 */
	private final Chapter rootChapter = new Chapter("Contents");
	private Article index = null;
	private Article glossary = null;
	private URL styleSheet = null;
	private URL fullTextSearch = null;

	public ArticlesModel(URL baseURL) {
		this.baseURL = baseURL;
	}

	public URL getBaseURL() {
		return baseURL;
	}

	/**
	 * Articles are keyed by their normalized name, so every lookup of one name meets it.
	 */
	public void addArticle(Article article) {
		articles.put(HelpUtilities.normalizeString(article.getName()), article);
	}

	public boolean hasArticle(String name) {
		return articles.containsKey(HelpUtilities.normalizeString(name));
	}

	public Article getArticle(String name) {
		return articles.get(HelpUtilities.normalizeString(name));
	}

	/**
	 * The article, index or glossary whose page the URL is, whatever its anchor.
	 */
	public Article getArticle(URL url) {
		String page = withoutAnchor(url);
		for (Article article : articles.values()) {
			if (withoutAnchor(article.getURL()).equals(page)) {
				return article;
			}
		}
		if (index != null && withoutAnchor(index.getURL()).equals(page)) {
			return index;
		}
		if (glossary != null && withoutAnchor(glossary.getURL()).equals(page)) {
			return glossary;
		}
		return null;
	}

	private static String withoutAnchor(URL url) {
		String s = url.toExternalForm();
		int i = s.indexOf('#');
		return i == -1 ? s : s.substring(0, i);
	}

	/**
	 * Articles keyed by their normalized name, in document order.
	 */
	public Map<String, Article> getArticles() {
		return articles;
	}

	public void setIndex(Article index) {
		this.index = index;
	}

	public Article getIndex() {
		return index;
	}

	public void setGlossary(Article glossary) {
		this.glossary = glossary;
	}

	public Article getGlossary() {
		return glossary;
	}

	public boolean hasGlossary() {
		return glossary != null;
	}

	public void setStyleSheet(URL styleSheet) {
		this.styleSheet = styleSheet;
	}

	public URL getStyleSheet() {
		return styleSheet;
	}

	public void setFullTextSearch(URL fullTextSearch) {
		this.fullTextSearch = fullTextSearch;
	}

	public boolean hasFullTextSearch() {
		return fullTextSearch != null;
	}

	public void addHelpRef(String id, Article article, String title) {
		helpRefs.put(id, new HelpRef(article, title));
	}

	public boolean hasHelpRef(String id) {
		return helpRefs.containsKey(id);
	}

	public HelpRef getHelpRef(String id) {
		return helpRefs.get(id);
	}

	public Chapter getRootChapter() {
		return rootChapter;
	}

	public Chapter createRootChapter() {
		return rootChapter;
	}

	/**
	 * True once an archive has put a chapter or an article into the root chapter.
	 */
	public boolean hasChapters() {
		return !rootChapter.getChapters().isEmpty() || !rootChapter.getArticles().isEmpty();
	}

	/**
	 * The articles whose page text holds the term, ignoring case, in model order. A page that
	 * can't be read holds nothing.
	 */
	public List<Article> search(String term) {
		String lower = term.toLowerCase(Locale.ROOT);
		List<Article> found = new ArrayList<Article>();
		for (Article article : articles.values()) {
			try {
				if (HelpUtilities.getText(article.getURL()).toLowerCase(Locale.ROOT).contains(lower)) {
					found.add(article);
				}
			} catch (IOException e) {
			}
		}
		return found;
	}
}
