package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.widget.TextView;

import com.fenlerel.asnView.MSVDocumentNode;

import java.io.InputStream;

/**
 * Shows the phrase at the URL given as intent data; without one it opens with no phrase.
 */
public class ListActivity extends DictionaryActivity implements MSDictApp.Callback {
    private TextView _text;
    private String _phraseUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _text = new TextView(this);
        setContentView(_text);
        _phraseUrl = getIntent().getDataString();
        // Becomes the current callback and loads the phrase.
        if (_phraseUrl != null)
            canResubmitOperation();
    }

    public void canResubmitOperation() {
        MSDictApp.setCurrentCallback(this);
        MSDictApp.getEngine().exec(_phraseUrl);
    }

    public void handleError(Throwable th) {
        _text.setText(th.toString());
    }

    /**
     * Same text as the widget's: each text node's text, a newline for each other node with content.
     */
    public void loadDocument(String dictID, MSVDocumentNode doc, String phraseUrl) {
        StringBuilder sb = new StringBuilder();
        for (MSVDocumentNode node = doc; node != null; node = node.NextInFlow()) {
            if (node.Type() == 1)
                sb.append(node.Text());
            else if (node.ContentLength() > 0)
                sb.append("\n");
        }
        _text.setText(sb);
    }

    public void dictionaryChanged() {
    }

    public void documentNotFound(String phraseUrl) {
    }

    public void imageLoaded(String dictId, InputStream is) {
    }

    public void listUpdated() {
    }

    public void networkOperationFinnished() {
    }

    public void networkOperationStarted() {
    }

    public void operationCompleted() {
    }

    public void scrollList(int posY) {
    }

    public void setSearchText(String text) {
    }
}
