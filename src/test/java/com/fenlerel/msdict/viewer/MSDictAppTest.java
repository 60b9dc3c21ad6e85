/*
 * Tests MSDictApp's shared services: error reporting to the current callback or else a toast,
 * history kept in preferences, the search suggestions provider, the choice of cache folder by
 * external storage state, and the app's version and shutdown.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.MSDictEngineTest.dictionary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.fenlerel.msdict.dictionary.v2.dbimpl.WirelessDictionaryDB;
import com.fenlerel.msdict.embedded.wireless.collins.mltfrsv.SSProvider;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.tdict.base.TDictException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MSDictAppTest {
    @Test
    public void errorsGoToCallbackElseToast() {
        // Error id 4 maps to the connection message.
        MSDictApp.handleError(new TDictException(4));
        assertEquals("Connection error", ShadowToast.getTextOfLatestToast());
        // A server error's message is shown as it is.
        MSDictApp.handleError(new WirelessDictionaryDB.ServerConnectionException("no route"));
        assertEquals("no route", ShadowToast.getTextOfLatestToast());
        // Other errors are expected as the short class name with the message, or the full class
        // name when there is no message.
        MSDictApp.handleError(new IOException("timed out"));
        assertEquals("IOException: timed out", ShadowToast.getTextOfLatestToast());
        MSDictApp.handleError(new IllegalStateException());
        assertEquals("java.lang.IllegalStateException", ShadowToast.getTextOfLatestToast());
        // Debug is off, so an unknown id gives no string rather than an assertion.
        assertEquals(0, MSDictApp.getTDictExceptionResourceId(9));

        // Without intent data the list holds no callback until it is set below.
        ListActivity list = Robolectric.buildActivity(ListActivity.class).setup().get();
        MSDictApp.setCurrentCallback(list);
        // With a callback set, the error goes to ListActivity.handleError, which shows its
        // toString, and raises no toast.
        MSDictApp.handleError(new IOException("disk"));
        MSDictApp.setCurrentCallback(null);
        assertEquals("java.io.IOException: disk", HomeScreen.listText(list));
        // Still four toasts: the list's error raised none.
        assertEquals(4, ShadowToast.shownToastCount());
    }

    @Test
    public void historyIsKeptInOrder() {
        // Nothing written yet, so reading gives an empty history.
        assertTrue(MSDictApp.readHistory().isEmpty());
        AndroidHistory history = new AndroidHistory();
        history.addAll(Arrays.asList("chat", "eau", "chien"));
        MSDictApp.writeHistory(history);
        // Equal lists, so the order survived the round trip.
        assertEquals(history, MSDictApp.readHistory());
    }

    @Test
    public void suggestionsAnswerByPrefix() {
        // The provider's authority is its class name.
        String base = "content://" + SSProvider.class.getName() + "/";
        ContentResolver resolver = MSDictApp.getApp().getContentResolver();
        for (String query : new String[] { "chat", "chien", "eau" }) {
            ContentValues values = new ContentValues();
            values.put("query", query);
            values.put("display1", query);
            values.put("date", System.currentTimeMillis());
            resolver.insert(Uri.parse(base + "suggestions"), values);
        }
        try (Cursor cursor = resolver.query(Uri.parse(base + "search_suggest_query"), null, null, new String[] { "ch" }, null)) {
            // Of chat, chien and eau, the prefix ch matches the first two.
            assertEquals(2, cursor.getCount());
        }
    }

    @Test
    public void cacheFolderFollowsExternalStorageState() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MSDictApp.setCacheFolder();
        // Mounted storage selects the external files folder; removed storage, the internal one.
        assertEquals(MSDictApp.getApp().getExternalFilesDir(null).getPath(), MSDictApp.getEngine().getCacheFolder());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MSDictApp.setCacheFolder();
        assertEquals(MSDictApp.getApp().getFilesDir().getPath(), MSDictApp.getEngine().getCacheFolder());
    }

    @Test
    public void versionFromManifestAndTerminateClosesDictionary() throws Exception {
        assertEquals(1, MSDictApp.getApp().getMSDictVersion());
        dictionary("fr-en", "<phrase>chat</phrase>");
        MSDictEngine engine = MSDictApp.getEngine();
        // A bare id opens fr-en at once.
        engine.exec("fr-en");
        assertTrue(engine.hasOpenDictionary());
        MSDictApp app = MSDictApp.getApp();
        app.onTerminate();
        // onTerminate closes the open dictionary and drops the engine, so getEngine returns null.
        assertFalse(engine.hasOpenDictionary());
        assertNull(MSDictApp.getEngine());
        // Robolectric terminates the application itself after the test.
        app.onCreate();
    }
}
