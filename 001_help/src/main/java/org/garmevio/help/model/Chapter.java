/*
 * A node of the articles tree, keeping sub-chapters and articles in two lists, each in insertion
 * order. The getters return the lists themselves, so callers can add to them directly.
 */
package org.garmevio.help.model;

import java.util.ArrayList;
import java.util.List;

/*
 * A chapter of the articles tree, holding chapters and articles in document order.
 */

public class Chapter {

	private final String name;
	private final List<Chapter> chapters = new ArrayList<Chapter>();
	private final List<Article> articles = new ArrayList<Article>();

	public Chapter(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void addChapter(Chapter chapter) {
		chapters.add(chapter);
	}

	public void addArticle(Article article) {
		articles.add(article);
	}

	public List<Chapter> getChapters() {
		return chapters;
	}

	public List<Article> getArticles() {
		return articles;
	}
}
