// Stand-in for FloatingSearchView's SearchSuggestion (the served versions need the old support library, which does not link beside androidx).
package com.arlib.floatingsearchview.suggestions.model;

import android.os.Parcelable;

public interface SearchSuggestion extends Parcelable {
    String getBody();
}
