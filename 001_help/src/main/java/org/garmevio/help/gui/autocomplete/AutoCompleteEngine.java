package org.garmevio.help.gui.autocomplete;

/**
 * Interface between the {@link AutoCompleteComboBox} and the help engine.
 * If the user enters a word into the help search popup box, the AutoCompleteComboBox
 * ask the search engine to eventually find eligible search results. This interface
 * will be called by AutoCompleteComboBox. If it obtains mathing articles it should fill
 * out the AutoCompleteComboBox.
 *
 */
public interface AutoCompleteEngine {

    /**
     * Gives the engine the AutoComplete that it fills with matching items. It must be set before
     * hit is called.
     */
    void setAutoComplete(AutoComplete autoComplete);

    /**
     * The {@link AutoCompleteComboBox} will call this method every time if the user enters
     * something into the search box.
     *
     * @param text section with the user's search intent
     * @return                true if any hit was found
     */

    boolean hit(String text);
}
