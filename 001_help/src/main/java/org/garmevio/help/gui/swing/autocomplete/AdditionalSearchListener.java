/*
 * Listener told which text the user chose to search for.
 */
package org.garmevio.help.gui.swing.autocomplete;

import java.util.EventListener;

public interface AdditionalSearchListener extends EventListener {

    void searchTextPerformed(AdditionalSearchEvent event);
}
