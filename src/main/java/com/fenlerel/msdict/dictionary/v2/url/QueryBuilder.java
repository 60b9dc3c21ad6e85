package com.fenlerel.msdict.dictionary.v2.url;

/**
 * Builds the query part of a phrase URL, "id?" + toString(), which MSDictEngine.exec reads back.
 */
public class QueryBuilder {
    private int _index = 0;
    private byte _articleType = 0;
    private byte _operation = 0;

    public void setIndex(int index) {
        _index = index;
    }

    public void setArticleType(byte articleType) {
        _articleType = articleType;
    }

    public void setOperation(byte operation) {
        _operation = operation;
    }

    @Override
    public String toString() {
        return "index=" + _index + "&articleType=" + _articleType + "&operation=" + _operation;
    }
}
