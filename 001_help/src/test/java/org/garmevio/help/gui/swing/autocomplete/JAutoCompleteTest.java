/*
 * Tests JAutoComplete on a plain text field by typing text and delivering key presses straight to
 * the field's key listeners on the event thread. Items are added in categories together with an
 * extra suggestion and a search entry; both listeners append to chosen, so the final assertion
 * checks the order of every choice the key sequences make.
 */
package org.garmevio.help.gui.swing.autocomplete;

import static org.junit.Assert.assertEquals;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class JAutoCompleteTest {

    private final JTextField field = new JTextField();
    private final JAutoComplete autoComplete = new JAutoComplete(field);
    private final List<String> chosen = new ArrayList<>();

    /**
     * setText runs first, then each key gets its own event-thread pass, so the popup built from
     * the text exists before the keys reach it.
     */
    private void type(String text, int... keys) throws Exception {
        SwingUtilities.invokeAndWait(() -> field.setText(text));
        for (int key : keys) {
            SwingUtilities.invokeAndWait(() -> {
                KeyEvent event = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, key, KeyEvent.CHAR_UNDEFINED);
                for (KeyListener listener : field.getKeyListeners()) {
                    listener.keyPressed(event);
                }
            });
        }
    }

    @Test
    public void suggestionsMatchByCategoryAndChoosingFiresEvents() throws Exception {
        autoComplete.addToDictionary("Articles", "Intro");
        autoComplete.addToDictionary("Articles", "Setup");
        autoComplete.addToDictionary("Articles", "Index");
        autoComplete.addToDictionary("Titles", "Install");
        autoComplete.addAdditionalSearchSuggestion("Everywhere");
        autoComplete.addAdditionalSearchText("Containing...");
        // Item choices record the item text, and search events record "search " plus their text,
        // which tells the two kinds apart in chosen.
        autoComplete.addAutoCompleteListener(e -> chosen.add(e.getItem().getText()));
        autoComplete.addSearchTextListener(e -> chosen.add("search " + e.getText()));

        // Down passes over the category names: Intro, Index, then Install
        type("IN", KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        // Up after three Downs steps back from Install to Index.
        type("in", KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_UP, KeyEvent.VK_ENTER);
        // after the items: the suggestions, then the search for the typed text
        type("ins", KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        // The third Down passes the suggestion and reaches the search for the typed text, so the
        // event carries "ins" rather than a suggestion label.
        type("ins", KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        // no hit: no suggestion, only the search
        type("zzz", KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        // Enter with nothing selected chooses nothing
        type("set", KeyEvent.VK_ENTER);
        // one item at the most: Index is left out
        autoComplete.setMaximumPopupSize(1, 100);
        // With a single item shown, the second Down already lands on the "Everywhere" suggestion.
        type("in", KeyEvent.VK_DOWN, KeyEvent.VK_DOWN, KeyEvent.VK_ENTER);
        assertEquals(List.of("Install", "Index", "search Everywhere", "search ins", "search zzz",
                "search Everywhere"), chosen);
    }
}
