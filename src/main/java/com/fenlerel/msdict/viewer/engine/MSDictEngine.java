/*
 * Turns the dictionary XML files of a cache folder into trees of MSVDocumentNode and hands single
 * phrases to the callback. exec splits a URL at '?', opens the named file when needed, then runs
 * the query on the open dictionary. open first clears the shared state (id, product and site ids,
 * phrase list) and refills it only after a full parse, so a failed read leaves no dictionary open.
 * A cache folder must be set before getDictionaries or exec, as both build paths from it.
 */
package com.fenlerel.msdict.viewer.engine;

import android.content.Context;
import android.util.Xml;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.viewer.MSDictApp;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Dictionaries are the files "<id>.xml" in the cache folder:
 * <dictionary productId="101" siteId="7"><phrase><b>chat</b> <i>nm</i> cat<br/>H<sub>2</sub>O</phrase></dictionary>
 * exec runs on the caller's thread and reports to the callback.
 */
public class MSDictEngine {
    public static class Dictionary {
        private final String _id;

        Dictionary(String id) {
            _id = id;
        }

        public String getId() {
            return _id;
        }
    }

    private static final String EXTENSION = ".xml";

    private final Context _context;
    private final MSDEngineCallback _callback;
    private String _cacheFolder = null;
    private String _dictionaryId = null;
    private short _productId = 0;
    private short _siteId = 0;
    private List<MSVDocumentNode> _phrases = new ArrayList<MSVDocumentNode>();
    private boolean _caching = false;

    public MSDictEngine(Context context, MSDEngineCallback callback) {
        _context = context;
        _callback = callback;
    }

    public String getCacheFolder() {
        return _cacheFolder;
    }

    public void setCacheFolder(String path) {
        _cacheFolder = path;
    }

    /**
     * @param type 0: the app's external files folder, 1: its internal files folder
     */
    public void setCacheFolder(int type) {
        File folder = type == 0 ? _context.getExternalFilesDir(null) : _context.getFilesDir();
        setCacheFolder(folder.getPath());
    }

    public Dictionary[] getDictionaries() {
        List<Dictionary> dictionaries = new ArrayList<Dictionary>();
        // list() gives null for a missing folder, which yields an empty array instead of an error.
        String[] names = new File(_cacheFolder).list();
        if (names != null) {
            for (String name : names) {
                // A file named fr-en.xml gives the id fr-en; files without the extension are
                // skipped.
                if (name.endsWith(EXTENSION))
                    dictionaries.add(new Dictionary(name.substring(0, name.length() - EXTENSION.length())));
            }
        }
        return dictionaries.toArray(new Dictionary[0]);
    }

    /**
     * A bare id opens that dictionary. "id?" + a QueryBuilder query opens id unless it is open, then
     * runs the query. Failures go to MSDictApp.handleError; operationCompleted always ends it.
     */
    public void exec(String url) {
        try {
            int q = url.indexOf('?');
            String id = q < 0 ? url : url.substring(0, q);
            // A bare id always reopens, even the open dictionary; a query URL reopens only when
            // its id differs from the open one or none is open, since equals with a null open id
            // is false.
            if (q < 0 || !id.equals(_dictionaryId))
                open(id);
            if (q >= 0)
                query(url, url.substring(q + 1));
        } catch (Exception e) {
            // A missing file, malformed XML or a bad number from open or query ends here and never
            // reaches the caller of exec.
            MSDictApp.handleError(e);
        }
        _callback.operationCompleted();
    }

    public boolean hasOpenDictionary() {
        return _dictionaryId != null;
    }

    public String getDictionaryId() {
        return _dictionaryId;
    }

    public int phraseCount() {
        return _phrases.size();
    }

    public short getDictProductId() {
        return _productId;
    }

    public short getDictSiteId() {
        return _siteId;
    }

    /**
     * True only while a dictionary file is being read.
     */
    public boolean isCaching() {
        return _caching;
    }

    public void closeDictionary() {
        _dictionaryId = null;
        _productId = 0;
        _siteId = 0;
        _phrases = new ArrayList<MSVDocumentNode>();
    }

    private void open(String id) throws Exception {
        closeDictionary();
        List<MSVDocumentNode> phrases = new ArrayList<MSVDocumentNode>();
        // Reading the file is the engine's caching, shown as a network operation.
        _caching = true;
        _callback.networkOperationStarted();
        // The finally runs even when the file cannot be opened, so networkOperationFinnished
        // always follows networkOperationStarted and _caching drops back to false.
        try (InputStream in = new FileInputStream(new File(_cacheFolder, id + EXTENSION))) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            MSVDocumentNode node = null;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Recognised only outside a phrase; a missing or out-of-range productId or siteId
                // makes parseShort throw and the open fail.
                if (event == XmlPullParser.START_TAG && node == null && "dictionary".equals(parser.getName())) {
                    _productId = Short.parseShort(parser.getAttributeValue(null, "productId"));
                    _siteId = Short.parseShort(parser.getAttributeValue(null, "siteId"));
                } else if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    // Every other start tag becomes a child of the current node; while node is
                    // null it becomes a root, that is, a phrase.
                    node = new MSVDocumentNode(node, "br".equals(tag) ? 2 : 0, null, styleOf(tag));
                    if (node.Parent() == null)
                        phrases.add(node);
                } else if (event == XmlPullParser.END_TAG && node != null) {
                    // A pull parser reports <br/> as a start and an end tag, so the break node is
                    // popped at once and never gets children; a phrase's end tag returns node to
                    // null.
                    node = node.Parent();
                } else if (event == XmlPullParser.TEXT && node != null) {
                    // Text outside any phrase, such as whitespace between phrases, is dropped
                    // here.
                    new MSVDocumentNode(node, 1, parser.getText(), null);
                }
            }
        } finally {
            _caching = false;
            _callback.networkOperationFinnished();
        }
        // Reached only after a full parse, so the phrases, the id and dictionaryChanged come
        // together.
        _phrases = phrases;
        _dictionaryId = id;
        _callback.dictionaryChanged();
    }

    /**
     * Any tag other than b, i, sub and sup, phrase and br included, gets a null style, which
     * GetMergedStyle skips.
     */
    private static MSVStyle styleOf(String tag) {
        MSVStyle style = new MSVStyle();
        if ("b".equals(tag)) {
            style.mask = 0x40;
            style.fontStyle = 2;
        } else if ("i".equals(tag)) {
            style.mask = 0x1000;
            style.fontStyle = 4;
        } else if ("sub".equals(tag)) {
            style.mask = 0x20;
            style.verticalAlign = 1;
        } else if ("sup".equals(tag)) {
            style.mask = 0x20;
            style.verticalAlign = 2;
        } else
            return null;
        return style;
    }

    /**
     * Operation 1 loads the phrase at index.
     */
    private void query(String url, String query) {
        int index = -1;
        int operation = 0;
        // Keys other than index and operation, like articleType, are ignored; a non-numeric value
        // throws on to exec.
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if ("index".equals(kv[0]))
                index = Integer.parseInt(kv[1]);
            else if ("operation".equals(kv[0]))
                operation = Integer.parseInt(kv[1]);
        }
        // Any other operation, or none at all, gets no callback but exec's operationCompleted.
        if (operation != 1)
            return;
        // With two phrases, index 1 loads the second; index 2, or a missing index left at -1,
        // reports documentNotFound.
        if (index >= 0 && index < _phrases.size())
            _callback.loadDocument(_dictionaryId, _phrases.get(index), url);
        else
            _callback.documentNotFound(url);
    }
}
