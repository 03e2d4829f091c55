package org.garmevio.help.model;

/*
 * The user object of an article's node in the articles tree: its text is the description.
 */

public class ArticleObject {

	private final Article article;

	public ArticleObject(Article article) {
		this.article = article;
	}

	public Article getArticle() {
		return article;
	}

	@Override
	public String toString() {
		return article.getDescription();
	}
}
