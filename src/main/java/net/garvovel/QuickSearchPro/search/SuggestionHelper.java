package net.garvovel.QuickSearchPro.search;

import android.content.Context;

import java.util.Arrays;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.garvovel.QuickSearchPro.R;

/**
 * Static helpers for parsing and displaying suggestions. The highlight fields are static, so
 * whichever highlight style was set last applies to every caller.
 */
public final class SuggestionHelper {

    /**
     * Wrapping a match in <b> and </b> adds 7 characters. highlightMatches uses this to shift
     * later match positions.
     */
    private static final int tagLength = "<b></b>".length();
    private static String highlightStart;
    private static String highlightEnd;
    private static boolean highlightEnabled;

    private static LengthComparator lengthComparator = new LengthComparator();

    /**
     * Sets both tags and turns on conversion, so a later call to the other style replaces this one
     * completely.
     */
    public static void useOrangeHighlight() {
        highlightEnabled = true;
        highlightStart = "<font color='#f57c00'>";
        highlightEnd = "</font>";
    }

    public static void useBlueHighlight() {
        highlightEnabled = true;
        highlightStart = "<font color='#40c4ff'><b>";
        highlightEnd = "</b></font>";
    }

    /**
     * Replaces escaped Unicode sequences (a backslash, the letter u and four hex digits) with the
     * characters they stand for. Sequences that are not valid hex are left as they are.
     *
     * @param str the string to be examined
     * @return the given string with all escaped Unicode values decoded
     */
    public static String decodeUnicodeEscapes(String str) {
        int unicodeCount = (str.length() - str.replace("\\u", "").length()) / 2;

        if (unicodeCount == 0) {
            return str;
        }

        // With few escapes, decode each one by replacement. replace() swaps every identical escape
        // at once, so a repeated escape is handled when it is first seen.
        if (unicodeCount < 6) {
            int i = 0;
            while (true) {
                int escapeStart = str.indexOf("\\u", i);
                int escapeEnd = escapeStart + 6;
                // Stops at the last escape or at one cut off by the end of the string, which is
                // left as it is.
                if (escapeStart == -1 || escapeEnd > str.length()) {
                    break;
                }
                String uEscape = str.substring(escapeStart, escapeEnd);
                try {
                    // Four hex digits give at most 0xFFFF, so the cast to char keeps the whole
                    // value.
                    int shortValue = Integer.parseInt(uEscape.substring(2), 16);
                    str = str.replace(uEscape, Character.toString((char) shortValue));
                } catch (NumberFormatException ignored) {
                }
                // Search again from just after the backslash, so an escape that failed to parse is
                // not found again.
                i = escapeStart + 1;
            }
        } else {
            // Build the result in one pass for strings with many escapes
            int len = str.length();
            StringBuilder sb = new StringBuilder(len);
            int i = 0;
            while (i < len) {
                char c = str.charAt(i);
                if (c == '\\' && i <= len - 6 && str.charAt(i + 1) == 'u') // room for backslash, u and four hex digits
                {
                    i += 2;
                    // i first skips the backslash and u, then moves past the four digits inside
                    // the same expression.
                    String uEscape = str.substring(i, i += 4);
                    try {
                        int shortValue = Integer.parseInt(uEscape, 16);
                        sb.append((char) shortValue);
                    } catch (NumberFormatException ignored) {
                        sb.append(c);
                        // i is 6 past the backslash here. Going back 5 lands on the u, so the u
                        // and the digits are copied as plain text.
                        i -= 5; // continue right after the backslash
                    }
                } else {
                    sb.append(c);
                    i++;
                }
            }
            str = sb.toString();
        }

        return str;
    }

    /**
     * Highlight the characters in a suggestion that matched the user's input.
     * <p>
     * For example, for the earth query and suggestion string "Google Earth", the user's query portion
     * of the suggestion string, "Earth", will be highlighted in the result.
     *
     * @param str           the string to be highlighted
     * @param query         the user's input
     * @param matchWordOnly true to match only at the start of a word, false to match anywhere
     * @return the given string with all user input portions highlighted
     */
    public static String highlightMatches(final String suggestion, String query, boolean matchWordOnly) {
        // A null query or an empty suggestion is returned unchanged.
        if (query == null || suggestion.length() == 0) {
            return suggestion;
        }

        String result = suggestion;

        // Suggestions starting with the user's query only get that prefix highlighted
        if (suggestion.toLowerCase().startsWith(query.toLowerCase())) {
            int queryLength = query.length();
            result = highlightStart + result.substring(0, queryLength) + highlightEnd + result.substring(queryLength);
        } else {
            // Tokenize user input query, in case words are out of order
            query = query.replaceAll("[,\"+*.?()\\[\\]\\{\\}]", " "); // treat special chars as separators
            // With the limit of 5, the fifth element holds the rest of the query, spaces included.
            String[] queries = query.split("\\s+", 5); // at most 5 search terms
            // Longer terms go first, so a shorter term that falls inside an earlier highlight is
            // skipped by the inside check below.
            Arrays.sort(queries, lengthComparator);

            boolean hasBTerm = false;
            for (String queryTerm : queries) {
                if (queryTerm.length() == 0) {
                    continue;
                }

                // A "b" term also matches the b inside tags already inserted. The flag triggers
                // the cleanup further down.
                if (queryTerm.equalsIgnoreCase("b")) {
                    hasBTerm = true;
                }

                Matcher matcher = Pattern.compile((matchWordOnly ? "\\b" : "") // match word boundary
                        + Pattern.quote(queryTerm) // escape search terms
                        , Pattern.CASE_INSENSITIVE).matcher(result);

                // The matcher scans the text as it was before this term's insertions, so each
                // insertion shifts later positions by tagLength. For example, matches at 0 and 10
                // are wrapped at 0 and 17.
                int lengthIncrease = 0;
                while (matcher.find()) {
                    // Keep track of length of string we're inserting into
                    String matchingTerm = matcher.group(); // this will return what matched, e.g. "Earth" when search was for "earth"
                    int matchStart = matcher.start() + lengthIncrease;

                    int nextEnd = result.indexOf("</b>", matchStart);
                    int lastStart = result.lastIndexOf("<b>", matchStart);
                    int lastEnd = result.lastIndexOf("</b>", matchStart);

                    // Treats a match as already highlighted when the nearest <b> before it is
                    // still open at the match position.
                    boolean isInsideHighlighted = lastStart != -1 // link has highlights
                            && lastStart < matchStart // highlight starts before current match
                            && matchStart < nextEnd // and ends after current match
                            && lastEnd < lastStart; // and is not just after ending one
                    if (!isInsideHighlighted) {
                        String replacement = "<b>" + matchingTerm + "</b>";
                        StringBuilder stringBuilder = new StringBuilder(result);
                        stringBuilder.replace(matchStart, matchStart + matchingTerm.length(), replacement);
                        result = stringBuilder.toString();
                        lengthIncrease += tagLength;
                    }
                }
            }

            // Join adjacent highlighted tokens
            result = result.replace("</b> <b>", " ");

            // Undo the highlighting of the letter b inside inserted tags for a "b" query term
            if (hasBTerm) {
                result = result.replace("</<b>b</b>>", "</b>");
            }

            // Convert to color highlighting
            if (highlightEnabled) {
                // Colors are applied last, so all the tag searches above work on plain <b> tags.
                result = result.replace("<b>", highlightStart).replace("</b>", highlightEnd);
            }
        }

        return result;
    }

    /**
     * Replace accents with their basic form, e.g. é becomes e.
     */
    public static String stripAccents(String s) {
        if (s == null) {
            return null;
        }
        // The two tables are matched by position and must keep the same length, currently 62 each.
        final String ACCENTS = "ÀàÈèÌìÒòÙùÁáÉéÍíÓóÚúÝýÂâÊêÎîÔôÛûŶŷÃãÕõÑñÄäËëÏïÖöÜüŸÿÅåÇçŐőŰűØø";
        final String NONACCENTS = "AaEeIiOoUuAaEeIiOoUuYyAaEeIiOoUuYyAaOoNnAaEeIiOoUuYyAaCcOoUuOo";
        int n = s.length();
        char[] result = s.toCharArray();
        boolean changed = false;
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            // Characters up to '~' are never looked up in the table.
            int pos = c > '~' ? ACCENTS.indexOf(c) : -1;
            if (pos >= 0) {
                result[i] = NONACCENTS.charAt(pos);
                changed = true;
            }
        }
        // Returns the same instance when nothing was replaced.
        return changed ? new String(result) : s;
    }

    /**
     * Extracts only the suggestions part from the server response by removing the framing used by
     * the given engine.
     *
     * @param suggestions the whole server response
     * @return the same string with the unneeded parts removed
     */
    static String extractSuggestions(String suggestions, SearchEngineManager.SearchEngine engine) {
        String startToken;
        String endToken = null;

        // An id of -1 takes its framing from the custom engine's virtual id.
        int engineId = (engine.engineId == -1)
                ? SearchEngineManager.customEngineVirtualId
                : engine.engineId;

        switch (engineId) {
            case 1: {
                // Cut off everything after the suggestion list
                if (suggestions.contains("],[\"")) {
                    return suggestions.substring(0, suggestions.indexOf("],[\""));
                }
                return suggestions;
            }
            case 2: {
                startToken = ",\"r\":[";
                endToken = "[\"0\",";
                // Removes empty entries before the start and end tokens are searched.
                suggestions = suggestions.replace(",\"\"", "");
                // Remove the quoted entry holding "ykid=" if it is a long token without spaces
                if (suggestions.contains("ykid=")) {
                    // Finds the opening quote of the entry that holds "ykid=". The search for its
                    // closing quote starts two characters later, and the removed token includes
                    // both quotes.
                    int tokenStart = suggestions.lastIndexOf('"', suggestions.indexOf("ykid="));
                    String idToken = suggestions.substring(tokenStart, suggestions.indexOf('"', tokenStart + 2) + 1);
                    if (idToken.length() > 10 && !idToken.contains(" ")) {
                        suggestions = suggestions.replace(idToken, "");
                    }
                }
                break;
            }
            case 4: {
                // Response from the mlapps suggestion URL
                if (engine.suggestUrl.startsWith("http://suggestgz.mlapps.com")) {
                    int queriesStart = suggestions.indexOf("\"suggested_queries\":");
                    if (queriesStart >= 0 && suggestions.contains("\"match_start\":")) {
                        queriesStart += "\"suggested_queries\":".length();
                        // Keeps the text after "suggested_queries": up to the last "match_start":.
                        // If the marker is missing, the response is returned unchanged.
                        suggestions = suggestions.substring(queriesStart, suggestions.lastIndexOf("\"match_start\":"))
                                .replace("\"q\":", "").replace("\"match_start\":", "").replace("\"match_end\":", "");
                    }
                    return suggestions;
                }
                // Response from the eBay autosug URL
                else if (engine.suggestUrl.contains("//autosug.ebay")) {
                    // No suggestions: return the placeholder item
                    if (!suggestions.contains("\"sug\"")) {
                        // Callers get a single placeholder item instead of an empty result.
                        return "\"dummyItem\"";
                    }
                    startToken = "\"sug\"";
                    endToken = suggestions.contains("] , \"") ? "] , \"" : "],\"";
                    // Puts the placeholder first in the list. The end token matches whichever
                    // spacing the response uses.
                    suggestions = suggestions.replace("\"sug\"", "\"sug\"\"dummyItem\",");
                    break;
                }
                // Any other URL is handled like case 6
            }
            case 6: {
                startToken = "\"";
                endToken = "],[{";
                break;
            }
            case 8: {
                // Without this marker the start token is a single quote, so the result begins at
                // index 0 and runs to the end.
                if (suggestions.contains(",[[\"")) {
                    startToken = "\"],";
                    break;
                }
                startToken = "\"";
                break;
            }
            case 9:
            case 11: {
                startToken = "\"";
                endToken = "],{\"";
                suggestions = suggestions.replace("<b>", "").replace("<\\/b>", "").replace("\"za\":", "").replace("\"zb\":", "");
                break;
            }
            case 10: {
                startToken = "\"";
                endToken = ",[],[],";
                break;
            }
            case 12: {
                startToken = "\"items\"";
                break;
            }
            case 13: {
                startToken = "\"subkeys\" : ";
                endToken = "\"highlighted\" :";
                break;
            }
            case 14: {
                startToken = "\"items\"";
                // With an empty item list the suggestions follow "r_items"
                if (suggestions.contains("\"items\" : []")) {
                    // An empty "items" list means the suggestions come from "r_items" to the end
                    // of the response.
                    startToken = "\"r_items\"";
                    break;
                }
                endToken = "\"r_items\"";
                break;
            }
            case 15: {
                return suggestions.replace("{\"s\":", "").replace(",\"t\":\"q\"}", "");
            }
            default: {
                return suggestions;
            }
        }

        // Find start of suggestions
        int suggestionStart = 0;
        int framingStart = suggestions.indexOf(startToken);
        // A single-character start token, such as "\"", never moves the start. Those engines keep
        // the response from index 0.
        if (framingStart >= 0 && startToken.length() > 1) {
            suggestionStart = framingStart + startToken.length();

            if (startToken.equals(",\"r\":[")) {
                // For this token the result starts at the token itself, so the token is kept.
                suggestionStart -= startToken.length();
            }
        }

        // Find end of suggestions
        int suggestionEnd = -1;
        if (endToken != null) {
            if (startToken.equals("\"sug\"")) {
                // The eBay framing ends at the first end token. All other engines end at the last
                // one.
                suggestionEnd = suggestions.indexOf(endToken);
            } else {
                suggestionEnd = suggestions.lastIndexOf(endToken);
            }
        }

        // Use end of string if not found
        if (suggestionEnd == -1) {
            suggestionEnd = suggestions.length();
        }

        return suggestions.substring(suggestionStart, suggestionEnd);
    }

    /**
     * Get user-friendly label for a search engine to be used for display in menus and buttons. This
     * will be of the form "Search <i>engine name</i>", with some language-specific word orders and
     * special cases.
     *
     * @param context  this activity's context
     * @param engineId the engine to get the label for
     * @return a user-friendly button label for this engine
     */
    public static String buildSearchLabel(Context context, int engineId) {
        // Engine 7 returns its hint before any word-order rules are applied.
        if (engineId == 7) {
            // This engine uses its own hint instead of "Search ..."
            return context.getString(R.string.hint_for_weather_search);
        }

        String searchLabel;
        // Some languages put "Search" after the engine name instead of at the beginning
        String suffix = SearchEngineManager.getLabel(engineId);
        String prefix = context.getString(R.string.search);
        String lang = SearchEngineManager.language;

        if (lang.equals("ko")) {
            searchLabel = suffix + ' ' + prefix;
        } else if (lang.equals("ja") || lang.equals("de") || lang.equals("zh")) {
            // The prefix goes after the first word of the engine name. For example, "Foo Bar" with
            // prefix "Suche" gives "Foo Suche Bar". A one-word name gets the prefix at the end.
            int spacePosition = suffix.indexOf(' ');
            // Engines 15 and 16 always get the prefix at the end.
            if (engineId != 15 && engineId != 16) {
                if (spacePosition == -1) {
                    searchLabel = suffix + ' ' + prefix;
                } else {
                    searchLabel = suffix.substring(0, spacePosition + 1) + prefix + suffix.substring(spacePosition);
                }
            } else {
                searchLabel = suffix + ' ' + prefix;
            }

            // Special case in German: insert "Search" after the first space found from index 9 on
            if (engineId == 9 && lang.equals("de")) {
                // The search starts at index 9, so a space among the first 9 characters is passed
                // over.
                int secondSpacePosition = suffix.indexOf(' ', 9);
                if (secondSpacePosition == -1) {
                    searchLabel = suffix + ' ' + prefix;
                } else {
                    searchLabel = suffix.substring(0, secondSpacePosition + 1) + prefix + suffix.substring(secondSpacePosition);
                }
            }
        } else {
            searchLabel = prefix + ' ' + suffix;
        }

        return searchLabel;
    }


    /**
     * Convert first character of every word in the given String to title case and the rest to
     * lower case.
     *
     * @param str the string to convert to title case
     * @return the string with all words converted to title case
     */
    static String toTitleCase(String str) {
        // The whole string is lowercased first. Only the first character after a space character
        // is title-cased, so "hELLO wORLD" becomes "Hello World".
        StringBuilder titleCase = new StringBuilder();
        str = str.toLowerCase();
        char[] charArray = str.toCharArray();
        boolean isNext = true; //First character of sentence
        for (char ch : charArray) {
            if (Character.isSpaceChar(ch)) {
                isNext = true; //Found a space
            } else if (isNext) {
                ch = Character.toTitleCase(ch);
                isNext = false; //Found a Character
            }
            titleCase.append(ch);
        }
        return titleCase.toString();
    }

    /**
     * Use a regular expression to extract the suggestion entries from the raw response. Each match
     * starts with an escaped entry opening {@code ,[[\"} and runs to the next escaped quote. The
     * escaped quotes and doubled backslashes of Unicode escapes in the matches are unescaped.
     *
     * @param rawSuggestions the raw suggestion response as a string
     * @return a String representation of the extracted suggestions
     */
    static String extractSuggestionText(final String rawSuggestions) {
        // As a regex this matches a literal ,[[\" and then, lazily, up to the next
        // backslash-quote.
        Pattern p = Pattern.compile(",\\[\\[\\\\\\\".*?\\\\\"");
        Matcher m = p.matcher(rawSuggestions);
        StringBuilder extractedSuggestions = new StringBuilder();
        // Skip entries that contain "0x" but no space
        while (m.find()) {
            String match = m.group();
            if (match.contains("0x") && !match.contains(" ")) {
                continue;
            }
            // Unescapes quotes and turns doubled-backslash Unicode escapes into single-backslash
            // ones.
            match = match.replace("\\\"", "\"").replace("\\\\u", "\\u");
            extractedSuggestions.append(match);
        }
        return extractedSuggestions.toString();
    }

    /** Sorts longer strings first. */
    static final class LengthComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            int firstLength = ((String) first).length();
            int secondLength = ((String) second).length();
            if (firstLength > secondLength) {
                return -1;
            }
            if (firstLength < secondLength) {
                return 1;
            }
            return 0;
        }
    }
}
