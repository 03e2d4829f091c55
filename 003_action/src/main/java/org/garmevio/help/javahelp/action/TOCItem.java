/*
 * Node of the table of contents: an optional target ID, the display text and an ordered list of
 * child items.
 */
package org.garmevio.help.javahelp.action;

import java.util.ArrayList;
import java.util.List;

public class TOCItem {

    private String id = null;
    private String text = null;
    private List<TOCItem> children = new ArrayList<>();

    public TOCItem(String id, String text) {
        this.id = id;
        this.text = text;
    }

    public boolean isLeaf() {
        return this.children.isEmpty();
    }

    /**
     * Not the opposite of isLeaf: an item with children can still have an ID, which DatabaseWriter
     * writes as the chapter's articleID.
     */
    public boolean isChapter() {
        return this.id == null;
    }

    public void addChild(TOCItem item) {
        this.children.add(item);
    }

    public List<TOCItem> getChildren() {
        return children;
    }

    public String getID() {
        return id;
    }

    public String getText() {
        return text;
    }
}
