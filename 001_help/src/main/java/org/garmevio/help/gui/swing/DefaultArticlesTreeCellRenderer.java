/*
 * Renders article tree nodes with icons that can be set, falling back on the stock leaf, open and
 * closed icons of DefaultTreeCellRenderer when none is set. Each setter loads an icon from a URL
 * and ignores null, so once an icon is set it can't be cleared. Rendering lets the superclass set
 * up text and colours first, then picks the icon from the row and the node's user object.
 */
package org.garmevio.help.gui.swing;

import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.garmevio.help.model.ArticleObject;

/**
 * Default implementation of an ArticlesTreeCellRenderer. Intented to be used
 * if there is no other than an existing implementation necessary.
 *
 */
public class DefaultArticlesTreeCellRenderer extends DefaultTreeCellRenderer
        implements ArticlesTreeCellRenderer {

    private ImageIcon openChapterIcon = null;
    private ImageIcon closedChapterIcon = null;
    private ImageIcon articleIcon = null;

    @Override
    public void setExpandedChapterIcon(URL url) {
        if(url != null) {
            openChapterIcon = new ImageIcon(url);
        }
    }

    @Override
    public void setClosedChapterIcon(URL url) {
        if(url != null) {
            closedChapterIcon = new ImageIcon(url);
        }
    }

    @Override
    public void setArticleIcon(URL url) {
        if(url != null) {
            articleIcon = new ImageIcon(url);
        }
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
            boolean expanded, boolean leaf, int row, boolean hasFocus) {

        // Must run first: it sets the text, selection colours and a default icon, which the lines
        // below then override.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        // Assumes every tree node is a DefaultMutableTreeNode; any other node type throws
        // ClassCastException.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
        Object o = node.getUserObject();

        // The first visible row gets no icon at all.
        if(row == 0) {
            setIcon(null);
        } else {
            if(o instanceof ArticleObject) {
                if(articleIcon != null) {
                    setIcon(articleIcon);
                } else {
                    setIcon(leafIcon);
                }
            } else {
                // Any user object that is not an ArticleObject is drawn as a chapter, and its icon
                // follows the node's expanded state.
                if(expanded) {
                    if(openChapterIcon != null) {
                        setIcon(openChapterIcon);
                    } else {
                        setIcon(openIcon);
                    }
                } else {
                    if(closedChapterIcon != null) {
                        setIcon(closedChapterIcon);
                    } else {
                        setIcon(closedIcon);
                    }
                }
            }
        }
        return this;
    }
}
