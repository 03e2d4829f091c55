/*
 * Listener told which suggested dictionary item the user chose.
 */
package org.garmevio.help.gui.swing.autocomplete;

import java.util.EventListener;

public interface AutoCompleteListener extends EventListener {

    void autoCompletePerformed(AutoCompleteEvent event);
}
