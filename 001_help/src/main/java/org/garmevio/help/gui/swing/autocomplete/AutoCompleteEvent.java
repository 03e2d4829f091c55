/*
 * Event carrying the dictionary item the user chose from the suggestions.
 */
package org.garmevio.help.gui.swing.autocomplete;

import java.util.EventObject;

import org.garmevio.help.gui.autocomplete.AutoCompleteDictionary;

/**
 * Fired when the user chooses a suggested item.
 */
public class AutoCompleteEvent extends EventObject {

    /**
     * The item is transient, so a serialized and restored event has a null item.
     */
    private final transient AutoCompleteDictionary.Item item;

    public AutoCompleteEvent(Object source, AutoCompleteDictionary.Item item) {
        super(source);
        this.item = item;
    }

    public AutoCompleteDictionary.Item getItem() {
        return item;
    }
}
