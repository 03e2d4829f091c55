package org.garmevio.help.gui.autocomplete;

import org.garmevio.help.model.Article;

/**
 * Wrapper for Article objects as a unit to be auto-completed.
 *
 */
public class TitleItem implements AutoCompleteDictionary.Item {

    private Article article = null;
    private String titleName = null;
    private String titleID = null;

    /**
     * @param article
     * @param titleName
     * @param titleID
     */
    public TitleItem(Article article, String titleName, String titleID) {
        super();
        this.article = article;
        this.titleName = titleName;
        this.titleID = titleID;
    }

    /**
     * @return the article
     */
    public Article getArticle() {
        return article;
    }

    @Override
    public String getText() {
        // Only the title name is matched and completed. toString adds the article description in
        // front, e.g. "Intro: Setup". The article must not be null.
        return titleName;
    }

    public String getID() {
        return titleID;
    }

    @Override
    public String toString() {
        return article.getDescription() + ": " + titleName;
    }
}
