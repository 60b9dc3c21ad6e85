/*
 * Tests the dictionary engine end to end under Robolectric: each test writes a small XML
 * dictionary into the engine's cache folder, runs exec command strings, and checks the order of
 * callback method names plus the document handed over. A proxy callback installed before and
 * removed after every test is the only recorder.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MSDictEngineTest {
    /**
     * Callback method names in call order; cleared between steps so each assertion sees one exec
     * only.
     */
    private final List<String> _events = new ArrayList<String>();
    /**
     * Second argument of the latest loadDocument call, or null if none came.
     */
    private MSVDocumentNode _doc;

    /**
     * Writes the dictionary file "<id>.xml" with these phrases into the engine's cache folder.
     */
    static void dictionary(String id, String phrases) throws IOException {
        try (FileWriter out = new FileWriter(new File(MSDictApp.getEngine().getCacheFolder(), id + ".xml"))) {
            // These productId and siteId values come back through getDictProductId and
            // getDictSiteId.
            out.write("<dictionary productId=\"101\" siteId=\"7\">" + phrases + "</dictionary>");
        }
    }

    @Before
    public void recordEvents() {
        MSDictApp.setCurrentCallback((MSDictApp.Callback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MSDictApp.Callback.class }, (proxy, method, args) -> {
                    // Calls are only recorded by name; nothing is forwarded anywhere.
                    _events.add(method.getName());
                    if (method.getName().equals("loadDocument"))
                        _doc = (MSVDocumentNode) args[1];
                    return null;
                }));
    }

    @After
    public void freeSlot() {
        // Clearing the callback keeps later tests' events out of this instance's list.
        MSDictApp.setCurrentCallback(null);
    }

    @Test
    public void opensDictionaryAndLoadsPhrase() throws Exception {
        dictionary("fr-en", "<phrase>chat</phrase><phrase>chien</phrase>");
        MSDictEngine engine = MSDictApp.getEngine();
        assertEquals("fr-en", engine.getDictionaries()[0].getId());
        engine.exec("fr-en?index=1&articleType=0&operation=1");
        assertEquals(Arrays.asList("networkOperationStarted", "networkOperationFinnished", "dictionaryChanged",
                "loadDocument", "operationCompleted"), _events);
        assertEquals("chien", _doc.NextInFlow().Text());
        assertEquals(2, engine.phraseCount());
        assertEquals(101, engine.getDictProductId());
        assertEquals(7, engine.getDictSiteId());
    }

    @Test
    public void documentOrderStylesAndFailures() throws Exception {
        dictionary("fr-en", "<phrase>a<b>b<i>c<sup>d</sup></i></b><br/>e<sub>f</sub></phrase>");
        MSDictApp.getEngine().exec("fr-en?index=0&articleType=0&operation=1");
        StringBuilder flow = new StringBuilder();
        MSVDocumentNode d = null;
        for (MSVDocumentNode node = _doc; node != null; node = node.NextInFlow()) {
            // Text nodes (type 1) add their text; other nodes add type then content length, so
            // "00" is a type-0 node of length 0 and "21" the type-2 node of length 1 standing
            // where br sits.
            flow.append(node.Type() == 1 ? node.Text() : "" + node.Type() + node.ContentLength());
            if ("d".equals(node.Text()))
                d = node;
        }
        assertEquals("00a00b00c00d21e00f", flow.toString());
        MSVStyle style = new MSVStyle();
        // d sits inside b, i and sup, so its merged style gathers ancestor values for the fields
        // the mask selects.
        d.GetMergedStyle(style, 0x1060);
        assertEquals(6, style.fontStyle);
        assertEquals(2, style.verticalAlign);
        assertEquals(0x1060, style.mask);

        _events.clear();
        // This dictionary has one phrase, so index 1 is out of range and no network events fire.
        MSDictApp.getEngine().exec("fr-en?index=1&articleType=0&operation=1");
        assertEquals(Arrays.asList("documentNotFound", "operationCompleted"), _events);

        _events.clear();
        // The unclosed phrase makes the XML malformed, so opening fails and no dictionary stays
        // open.
        dictionary("bad", "<phrase>");
        MSDictApp.getEngine().exec("bad");
        assertEquals(Arrays.asList("networkOperationStarted", "networkOperationFinnished", "handleError",
                "operationCompleted"), _events);
        assertEquals(false, MSDictApp.getEngine().hasOpenDictionary());
    }
}
