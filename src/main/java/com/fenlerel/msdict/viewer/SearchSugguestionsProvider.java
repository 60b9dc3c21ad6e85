package com.fenlerel.msdict.viewer;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries, under the running class's name as authority.
 */
public class SearchSugguestionsProvider extends SearchRecentSuggestionsProvider {
    public SearchSugguestionsProvider() {
        setupSuggestions(getClass().getName(), DATABASE_MODE_QUERIES);
    }
}
