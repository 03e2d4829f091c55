package org.garmevio.help.gui.autocomplete;

/**
 * This interface is for handling a dictionary. It can be implemented in multiple ways.
 *
 */
public interface AutoComplete {

    /**
     * Returns the dictionary that the addCategory and addToDictionary methods fill.
     */
    AutoCompleteDictionary getDictionary();

    void setDictionnary(AutoCompleteDictionary dict);

    void resetDictionary();

    /**
     * adds this Category if it is not found in the AutoCompleteDocument
     */
    boolean addCategory(AutoCompleteDictionary.Category category);

    /**
     * create a new category if it is not found.
     */
    void addCategory(String category);

    /**
     * this method is simply without category. It adds a base Item without association to any category.
     */
    void addToDictionary(String word);

    /**
     * this method is simply without category. It adds a base Item without association to any category.
     */
    void addToDictionary(AutoCompleteDictionary.Item item);

    /**
     * Add this word in category associated with this String Id.
     * If the Id is not defined in the AutoCompleteDocument a new category with this Id
     * will be created
     */
    void addToDictionary(String category, String word);

    /**
     * Add an Item in category associated with this String Id.
     * If the Id is not defined in the AutoCompleteDocument a new category with this Id
     * will be created
     */
    void addToDictionary(String category, AutoCompleteDictionary.Item item);

    /**
     * Define the shape of the popup menu for suggestions.
     * @param maxItems
     * @param maxWidth
     */
    void setMaximumPopupSize(int maxItems,  int maxWidth);

    /**
     * define the category displayed in suggestions popup menu
     */
    void addCategoryToSuggestions(AutoCompleteDictionary.Category category);

    /**
     * Adds one item to the suggestions popup under the category with this Id.
     */
    void addItemToSuggestions(String category, AutoCompleteDictionary.Item item);

    /**
     * AdditionalSearchSuggestion is a search string displayed directly if the input
     * gives hits in the dictionary (like Search or This instead of an article title matching
     * the word).
     */
    void addAdditionalSearchSuggestion(String search);

    /**
     * This is the search string that will be posted to the search engine if
     * the user selects the additional search item (see addAdditionalSearchSuggestion)
     *
     * @param searchText
     */
    void addAdditionalSearchText(String searchText);

    /**
     * Reports whether an additional search item has been defined, so the popup knows whether to
     * show it.
     */
    boolean hasAdditionalSearchItem();

}
