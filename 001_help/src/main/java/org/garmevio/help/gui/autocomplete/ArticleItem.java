/*
 * Adapts an Article to the autocomplete dictionary's Item type, so its description is both the
 * text matched and the text shown.
 */
package org.garmevio.help.gui.autocomplete;

import org.garmevio.help.model.Article;

/**
 * Wrapper for {@link Article}.
 *
 */

public class ArticleItem implements AutoCompleteDictionary.Item {

    private Article article = null;

    /**
     * @param article
     */
    public ArticleItem(Article article) {
        super();
        this.article = article;
    }

    /**
     * @return the article
     */
    public Article getArticle() {
        return article;
    }

    @Override
    public String getText() {
        // Throws NullPointerException if the item was built with a null article.
        return article.getDescription();
    }

    @Override
    public String toString() {
        return article.getDescription();
    }
}
