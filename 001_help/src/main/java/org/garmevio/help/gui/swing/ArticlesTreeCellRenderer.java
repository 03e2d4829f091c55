package org.garmevio.help.gui.swing;

import java.net.URL;

import javax.swing.tree.TreeCellRenderer;

/**
 * Renderer that can define a different icon for article and chapter objects. Open and
 * closed chapter will need separate icons, too.
 *
 */
public interface ArticlesTreeCellRenderer extends TreeCellRenderer {

    /**
     * Define an icon for open chapters. Default icon will be used if no
     * additional icon is set.
     */
    void setExpandedChapterIcon(URL url);

    /**
     * Define an icon for clsed chapters. Default icon will be used if no
     * additional icon is set.
     */
    void setClosedChapterIcon(URL url);

    /**
     * Define an icon for articles. Default icon will be used if no
     * additional icon is set.
     */
    void setArticleIcon(URL url);

}
