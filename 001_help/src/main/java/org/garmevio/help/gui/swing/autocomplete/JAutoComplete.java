/*
 * Attaches a popup of suggestions to a text field. Each insert or removal in the field queues
 * suggest, which rebuilds one list model from the dictionary: category headers, the matching items
 * grouped under them, and the additional-search entries after those. Keys pressed in the field
 * move the selection past headers, choose an entry or hide the popup, while the field keeps the
 * focus because neither the list nor the popup can take it. Choosing an item notifies the
 * AutoCompleteListeners, and choosing a search entry notifies the AdditionalSearchListeners with
 * the text to search. Dictionary changes show at the next edit.
 */
package org.garmevio.help.gui.swing.autocomplete;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.garmevio.help.gui.autocomplete.AutoComplete;
import org.garmevio.help.gui.autocomplete.AutoCompleteDictionary;
import org.garmevio.help.gui.autocomplete.AutoCompleteDictionary.Category;
import org.garmevio.help.gui.autocomplete.AutoCompleteDictionary.Item;

/**
 * Suggestions for a text field: typing pops up the dictionary's items that match, under their
 * categories. Up and Down move through them, Enter or a click chooses one, Escape closes the popup.
 *
 */
public class JAutoComplete implements AutoComplete {

    private final JTextField field;
    /**
     * Read afresh by each suggest call, so setDictionnary and resetDictionary act from the next
     * edit, and addToDictionary always adds to the current one.
     */
    private AutoCompleteDictionary dictionary = new AutoCompleteDictionary();
    private final List<String> additionalSuggestions = new ArrayList<>();
    /**
     * Null means no search entry. With "Search" and "wid" typed, the entry's label is "Search wid"
     * and the text it sends is "wid".
     */
    private String additionalSearchText = null;
    /**
     * Caps only the matched items; category headers and search entries come on top of it.
     */
    private int maxItems = 12;
    private int maxWidth = 400;
    /**
     * Holds Category, Item and SearchEntry objects together, which is why select, choose and the
     * renderer tell them apart with instanceof.
     */
    private final DefaultListModel<Object> suggestions = new DefaultListModel<>();
    private final JList<Object> list = new JList<>(suggestions);
    private final JPopupMenu popup = new JPopupMenu();
    private final List<AutoCompleteListener> listeners = new ArrayList<>();
    private final List<AdditionalSearchListener> searchListeners = new ArrayList<>();

    public JAutoComplete(JTextField field) {
        this.field = field;
        // The list and the popup are not focusable, so typing and the key listener below stay on
        // the field while the popup is open.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setFocusable(false);
        list.setCellRenderer(new SuggestionRenderer());
        list.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A click on a category header or past the entries changes nothing, because choose
                // acts only on an Item or a SearchEntry within range.
                choose(list.locationToIndex(e.getPoint()));
            }
        });
        popup.setFocusable(false);
        popup.add(list);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                // A setText fires a removal and then an insert, so suggest may be queued twice;
                // both runs come after the edit and read the same final text.
                SwingUtilities.invokeLater(JAutoComplete.this::suggest);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                SwingUtilities.invokeLater(JAutoComplete.this::suggest);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        field.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // With no suggestions every key goes to the field untouched.
                if (suggestions.isEmpty()) {
                    return;
                }
                switch (e.getKeyCode()) {
                    case KeyEvent.VK_DOWN:
                        select(1);
                        break;
                    case KeyEvent.VK_UP:
                        select(-1);
                        break;
                    case KeyEvent.VK_ENTER:
                        choose(list.getSelectedIndex());
                        break;
                    case KeyEvent.VK_ESCAPE:
                        popup.setVisible(false);
                        break;
                    default:
                        return;
                }
                // Only the four handled keys are consumed, which keeps the field's own key
                // bindings from also acting on them, such as Enter firing its action.
                e.consume();
            }
        });
    }

    public void addAutoCompleteListener(AutoCompleteListener listener) {
        listeners.add(listener);
    }

    public void addSearchTextListener(AdditionalSearchListener listener) {
        searchListeners.add(listener);
    }

    /**
     * Fills the suggestions for the text typed, at most maxItems items, then the additional
     * searches: the suggestions only when an item matched, the search text always.
     */
    private void suggest() {
        // Text that is only whitespace trims to empty, adds nothing and so hides the popup.
        String typed = field.getText().trim();
        suggestions.clear();
        if (!typed.isEmpty()) {
            int count = 0;
            // Categories come in dictionary order, so matches in the nameless base category come
            // first.
            for (Category category : dictionary.getCategories()) {
                for (Item item : category.getItems()) {
                    // The loop still visits every item once the cap is reached but adds no more.
                    // With maxItems 12 and 20 matches, the first 12 in category order are shown.
                    if (count < maxItems && AutoCompleteDictionary.matches(item, typed)) {
                        addItemToSuggestions(category.getName(), item);
                        count++;
                    }
                }
            }
            // The additional suggestions appear only when at least one item matched, while the
            // search entry below appears for any non-empty text.
            if (count > 0) {
                for (String search : additionalSuggestions) {
                    suggestions.addElement(new SearchEntry(search, search));
                }
            }
            if (hasAdditionalSearchItem()) {
                suggestions.addElement(new SearchEntry(additionalSearchText + " " + typed, typed));
            }
        }
        // The popup is also hidden while the field is not on screen, since show places it relative
        // to the field.
        if (suggestions.isEmpty() || !field.isShowing()) {
            popup.setVisible(false);
        } else {
            // With no selection, the first Down goes from -1 to the first entry that is not a
            // header.
            list.clearSelection();
            Dimension size = list.getPreferredSize();
            // The 8 pixels leave room for the popup's border; only the width is capped, by
            // maxWidth.
            popup.setPopupSize(Math.min(size.width + 8, maxWidth), size.height + 8);
            popup.show(field, 0, field.getHeight());
        }
    }

    /**
     * Moves the selection by one entry in the direction given, over the category names.
     */
    private void select(int direction) {
        // Starts from -1 when nothing is selected.
        int index = list.getSelectedIndex();
        do {
            index += direction;
        } while (index >= 0 && index < suggestions.size() && suggestions.get(index) instanceof Category);
        // Past either end the selection stays as it was: Up from the first item, or Down from the
        // last, does nothing.
        if (index >= 0 && index < suggestions.size()) {
            list.setSelectedIndex(index);
            list.ensureIndexIsVisible(index);
        }
    }

    private void choose(int index) {
        // Enter with nothing selected passes -1 here and is ignored.
        if (index < 0 || index >= suggestions.size()) {
            return;
        }
        Object entry = suggestions.get(index);
        if (entry instanceof Item) {
            popup.setVisible(false);
            AutoCompleteEvent event = new AutoCompleteEvent(this, (Item) entry);
            // Listeners are copied first, so one that adds a listener while it is being notified
            // does not break the loop.
            for (AutoCompleteListener listener : new ArrayList<>(listeners)) {
                listener.autoCompletePerformed(event);
            }
        } else if (entry instanceof SearchEntry) {
            popup.setVisible(false);
            AdditionalSearchEvent event = new AdditionalSearchEvent(this, ((SearchEntry) entry).text);
            for (AdditionalSearchListener listener : new ArrayList<>(searchListeners)) {
                listener.searchTextPerformed(event);
            }
        }
    }

    @Override
    public AutoCompleteDictionary getDictionary() {
        return dictionary;
    }

    @Override
    public void setDictionnary(AutoCompleteDictionary dict) {
        this.dictionary = dict;
    }

    @Override
    public void resetDictionary() {
        this.dictionary = new AutoCompleteDictionary();
    }

    @Override
    public boolean addCategory(Category category) {
        return dictionary.addCategory(category);
    }

    @Override
    public void addCategory(String category) {
        // Called only for getCategory's side effect of creating the category when it is missing.
        dictionary.getCategory(category);
    }

    @Override
    public void addToDictionary(String word) {
        // A word or item without a category goes into the nameless base category "".
        addToDictionary("", word);
    }

    @Override
    public void addToDictionary(Item item) {
        addToDictionary("", item);
    }

    @Override
    public void addToDictionary(String category, String word) {
        addToDictionary(category, new Word(word));
    }

    @Override
    public void addToDictionary(String category, Item item) {
        dictionary.getCategory(category).getItems().add(item);
    }

    @Override
    public void setMaximumPopupSize(int maxItems, int maxWidth) {
        this.maxItems = maxItems;
        this.maxWidth = maxWidth;
    }

    @Override
    public void addCategoryToSuggestions(Category category) {
        suggestions.addElement(category);
    }

    /**
     * Puts the item after the others of its category, adding the category's name first if it is
     * not shown yet. Items of the nameless category come without a name.
     */
    @Override
    public void addItemToSuggestions(String category, Item item) {
        // getCategory creates the category in the dictionary if it is missing; indexOf finds the
        // shown header because the dictionary returns the same Category instance it put in the
        // list.
        Category shown = dictionary.getCategory(category);
        int index = suggestions.indexOf(shown);
        // The base category has no header, so its index stays -1 and its items are placed from the
        // top. Starting from [x], an item y of "Docs" gives [x, Docs, y], and a base item z then
        // gives [x, z, Docs, y].
        if (index == -1 && !category.isEmpty()) {
            addCategoryToSuggestions(shown);
            index = suggestions.size() - 1;
        }
        index++;
        // The walk stops at the next header or search entry, since neither is an Item, so the new
        // item ends up last in its own group.
        while (index < suggestions.size() && suggestions.get(index) instanceof Item) {
            index++;
        }
        suggestions.add(index, item);
    }

    @Override
    public void addAdditionalSearchSuggestion(String search) {
        additionalSuggestions.add(search);
    }

    @Override
    public void addAdditionalSearchText(String searchText) {
        this.additionalSearchText = searchText;
    }

    @Override
    public boolean hasAdditionalSearchItem() {
        return additionalSearchText != null;
    }

    /**
     * A plain word of the dictionary.
     */
    private static class Word implements Item {

        private final String text;

        Word(String text) {
            this.text = text;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * An additional search in the suggestions: its label, and the text to search for.
     */
    private static class SearchEntry {

        private final String label;
        private final String text;

        SearchEntry(String label, String text) {
            this.label = label;
            this.text = text;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private static class SuggestionRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
            boolean isCategory = value instanceof Category;
            // Headers are never drawn as selected and no cell draws a focus border; the shown text
            // is each value's toString, so a custom Item shows its toString rather than its
            // getText.
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index,
                    isSelected && !isCategory, false);
            label.setFont(list.getFont().deriveFont(isCategory ? Font.BOLD
                    : value instanceof SearchEntry ? Font.ITALIC : Font.PLAIN));
            // The left inset of 12 against 2 indents items and search entries under their headers.
            label.setBorder(BorderFactory.createEmptyBorder(1, isCategory ? 2 : 12, 1, 2));
            return label;
        }
    }
}
