/*
 * Contract between MSDictEngine and its single listener: open brackets the file read with
 * networkOperationStarted and networkOperationFinnished and, on success, sends dictionaryChanged;
 * a query with operation 1 sends loadDocument or documentNotFound.
 */
package com.fenlerel.msdict.viewer.engine;

import com.fenlerel.asnView.MSVDocumentNode;

import java.io.InputStream;

/**
 * Events of MSDictEngine, fired on the thread that called exec.
 */
public interface MSDEngineCallback {
    void dictionaryChanged();

    void documentNotFound(String phraseUrl);

    void imageLoaded(String dictId, InputStream is);

    void listUpdated();

    void loadDocument(String dictID, MSVDocumentNode doc, String phraseUrl);

    void networkOperationFinnished();

    void networkOperationStarted();

    void operationCompleted();

    void scrollList(int posY);

    void setSearchText(String text);
}
