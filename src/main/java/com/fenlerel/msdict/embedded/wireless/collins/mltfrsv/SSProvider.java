/*
 * Exposes the shared search suggestions provider under this dictionary package and adds no
 * behaviour of its own.
 */
package com.fenlerel.msdict.embedded.wireless.collins.mltfrsv;

import com.fenlerel.msdict.viewer.SearchSugguestionsProvider;

public class SSProvider extends SearchSugguestionsProvider {
}
