package org.garmevio.help.model;

/*
 * A help ID's target: an article, and optionally the anchor of a title in it.
 */

public class HelpRef {

	private final Article article;
	private final String title;

	public HelpRef(Article article, String title) {
		this.article = article;
		this.title = title;
	}

	public Article getArticle() {
		return article;
	}

	public String getTitle() {
		return title;
	}
}
