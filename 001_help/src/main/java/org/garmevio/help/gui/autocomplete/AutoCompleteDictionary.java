package org.garmevio.help.gui.autocomplete;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The words and items that an {@link AutoComplete} suggests, grouped by category. Items added
 * without a category go into the nameless base category, which comes first.
 *
 */
public class AutoCompleteDictionary {

    /**
     * A unit to be auto-completed; its text is what the typed input is matched against.
     */
    public interface Item {

        String getText();
    }

    /**
     * A named group of items, shown under its name in the suggestions.
     */
    public static class Category {

        private final String name;
        private final List<Item> items = new ArrayList<>();

        public Category(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public List<Item> getItems() {
            return items;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final Map<String, Category> categories = new LinkedHashMap<>();

    public AutoCompleteDictionary() {
        categories.put("", new Category(""));
    }

    /**
     * Adds the category unless one of its name is there already.
     */
    public boolean addCategory(Category category) {
        return categories.putIfAbsent(category.getName(), category) == null;
    }

    /**
     * The category of this name, created if it is not found.
     */
    public Category getCategory(String name) {
        return categories.computeIfAbsent(name, Category::new);
    }

    public List<Category> getCategories() {
        return new ArrayList<>(categories.values());
    }

    /**
     * Whether the item's text holds the typed text, ignoring case.
     */
    public static boolean matches(Item item, String typed) {
        return item.getText() != null
                && item.getText().toLowerCase(Locale.ROOT).contains(typed.toLowerCase(Locale.ROOT));
    }
}
