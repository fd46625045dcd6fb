/*
 * Caps the suggestion list at eight entries when query translation is on, then replaces the first
 * string of each kept entry with the batch translation at the same index, keeping the second
 * string.
 */
package net.garvovel.QuickSearchPro.search;

import java.util.ArrayList;

public final class SuggestionList {

    ArrayList<String[]> suggestions = new ArrayList<>();

    final void trimSuggestions() {

        // When translating, keep at most 8 suggestions
        if (SearchEngineManager.translateQueries) {
            int suggestionCount = suggestions.size();
            // For example, 12 suggestions give a limit of 8, while 5 give 5.
            int resultLimit = (suggestionCount > 8) ? 8 : suggestionCount;
            suggestions = new ArrayList<>(suggestions.subList(0, resultLimit));
            ArrayList<String> translations = Translator.translateBatch(suggestions);

            for (int i = 0; i < translations.size(); i++) {
                suggestions.set(i, new String[]{translations.get(i), suggestions.get(i)[1]});
            }
        }
    }
}
