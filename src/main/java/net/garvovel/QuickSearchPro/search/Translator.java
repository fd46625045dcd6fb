/*
 * Sends text to a translation web service by HTTP GET and pulls each "translatedText" value out of
 * the reply by string search rather than a JSON parser. translate handles one query, follows at
 * most one redirect and returns the value URL-encoded, or the input when the status or key is
 * missing. translateBatch sends many queries in one request and returns the raw values in order,
 * or an empty list on any failure. Both prepend the static URL prefixes and decode escapes through
 * SuggestionHelper.
 */
package net.garvovel.QuickSearchPro.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public final class Translator{
    /**
     * URL prefix for single queries; the query text is appended to it as is.
     */
    static String translateUrl;
    /**
     * URL prefix for batch requests; the "&q=" parameters are appended to it.
     */
    static String batchTranslateUrl;

    static String translate(String query) throws IOException {
        // All-digit input is returned without a request. The empty string does not match, so it is
        // still sent.
        if (query.matches("[0-9]+")) {
            return query;
        }
        HttpURLConnection connection = (HttpURLConnection)new URL(translateUrl + query).openConnection();
        connection.setReadTimeout(10000);
        int responseCode = connection.getResponseCode();
        // Only one redirect is followed; the second response is used whatever its status.
        boolean redirected = responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER;
        if (redirected) {
            String location = connection.getHeaderField("Location");
            connection = (HttpURLConnection)new URL(location).openConnection();
            responseCode = connection.getResponseCode();
        }
        // Any status below 208 counts as success, so the 200 test adds nothing.
        if (responseCode == HttpURLConnection.HTTP_OK || responseCode < 208) {
            String line;
            int afterKey;
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            bufferedReader.close();
            connection.disconnect();
            String response = SuggestionHelper.decodeUnicodeEscapes(sb.toString());
            // indexOf gives -1 when the key is absent, and -1 + 16 = 15, so 15 means "not found".
            if ((afterKey = response.indexOf("\"translatedText\"") + 16) != 15) {
                // For "translatedText": "hola", afterKey points at the colon, the next quote opens
                // the value, and valueEnd is the closing quote.
                int valueStart = response.indexOf('\"', afterKey) + 1;
                int valueEnd = response.indexOf('\"', valueStart);
                // Spaces become %20 instead of "+", and the %E2%80%8B sequence is removed.
                return URLEncoder.encode(response.substring(valueStart, valueEnd), "UTF-8").replace("+", "%20").replace("%E2%80%8B", "");
            }
        }
        // Reached on a non-success status or a missing key.
        return query;
    }

    static ArrayList<String> translateBatch(ArrayList<String[]> items) {
        StringBuilder queryBuilder = new StringBuilder();
        ArrayList<String> results = new ArrayList<String>();
        // Empty input returns an empty list without a request.
        if (items.size() == 0) {
            return results;
        }
        String response;
        try {
            BufferedReader bufferedReader;
            StringBuilder responseBuilder;
            HttpURLConnection connection;
            String line;
            Iterator<String[]> iterator = items.iterator();
            while (iterator.hasNext()) {
                String[] item = iterator.next();
                // Only element 0 of each item is sent; two items give "&q=a&q=b".
                queryBuilder.append("&q=").append(URLEncoder.encode(item[0], "UTF-8"));
            }
            // Literal plus signs were already encoded as %2B, so this only changes encoded spaces.
            String queryString = queryBuilder.toString().replace("+", "%20");
            connection = (HttpURLConnection)new URL(batchTranslateUrl + queryString).openConnection();
            connection.setReadTimeout(10000);
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode < 208) {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                responseBuilder = new StringBuilder();
                while ((line = bufferedReader.readLine()) != null) {
                    responseBuilder.append(line).append("\n");
                }
                bufferedReader.close();
                connection.disconnect();
                response = SuggestionHelper.decodeUnicodeEscapes(responseBuilder.toString());
            } else {
                throw new IOException("Google translate service returned HTTP error status " + responseCode);
            }
        }
        catch (Exception e) {
            // Any failure, including an error status, yields an empty list, just like empty input.
            return results;
        }
        // Collect the quoted value after every "translatedText" key.
        int position = 0;
        do {
            int afterKey;
            if ((afterKey = response.indexOf("\"translatedText\"", position) + 16) == 15) break;
            int valueStart = response.indexOf('\"', afterKey) + 1;
            int valueEnd = response.indexOf('\"', valueStart);
            results.add(response.substring(valueStart, valueEnd));
            // Searching resumes after this value, so the values come back in reply order and are
            // not URL-encoded.
            position = valueEnd;
        } while (true);
        return results;
    }
}
