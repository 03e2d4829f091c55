package org.garmevio.help.gui.swing.autocomplete;

import java.util.EventObject;

/**
 * Fired when the user chooses the additional search; its text is what is to be searched for.
 */
public class AdditionalSearchEvent extends EventObject {

    private final String text;

    public AdditionalSearchEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
