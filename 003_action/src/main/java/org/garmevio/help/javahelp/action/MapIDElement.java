/*
 * Holds one map ID with its resolved path and an optional description that replaces the ID as the
 * article name.
 */
package org.garmevio.help.javahelp.action;

public class MapIDElement {

    private String id = null;
    private String path = null;
    private String desc = null;

    public MapIDElement(String id, String path) {
        this.id = id;
        this.path = path;
    }

    public void setDescription(String desc) {
        this.desc = desc;
    }

    /**
     * Falls back to the ID until setDescription supplies text from the TOC.
     */
    public String getDescription() {
        if (this.desc != null) {
            return this.desc;
        } else {
            return this.id;
        }
    }

    public String getID() {
        return id;
    }

    public String getPath() {
        return path;
    }
}
