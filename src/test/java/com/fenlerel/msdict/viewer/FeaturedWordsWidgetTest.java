/*
 * Tests the featured-word widget end to end through HomeScreen's helpers: each test writes a
 * dictionary file, runs updateWidget and checks the widget's text and the intents its taps start.
 * The cases cover phrase text and styles, the preview cut, the licence check that decides whether
 * a tap carries the phrase URL, and error display with the callback slot handed back. The slot is
 * emptied after each test so no callback carries into the next.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.HomeScreen.tap;
import static com.fenlerel.msdict.viewer.HomeScreen.updateWidget;
import static com.fenlerel.msdict.viewer.HomeScreen.widgetText;
import static com.fenlerel.msdict.viewer.MSDictEngineTest.dictionary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;

import com.fenlerel.msdict.viewer.engine.LicenseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComponentAwareShadowAppWidgetManager.class)
public class FeaturedWordsWidgetTest {
    /**
     * Phrase 0 of fr-en with operation 1, with the keys in the order QueryBuilder writes them.
     */
    private static final String URL = "fr-en?index=0&articleType=0&operation=1";

    @After
    public void freeSlot() {
        MSDictApp.setCurrentCallback(null);
    }

    @Test
    public void showsRandomPhraseAndLeadsToList() throws Exception {
        dictionary("fr-en", "<phrase><b>chat</b> cat</phrase>");
        FeaturedWordsWidget.UpdateService service = updateWidget();
        // The bold text and the following text node join with no separator.
        assertEquals("chat cat", widgetText().toString());
        assertEquals(FeaturedWordsWidget.UpdateService.class.getName(), tap(R.id.button_update).getComponent().getClassName());
        Intent word = tap(R.id.featured_word);
        assertEquals(ListActivity.class.getName(), word.getComponent().getClassName());
        // No licence is stored, so the word opens ListActivity with no phrase URL.
        assertNull(word.getData());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The test expects the slot to be empty once the service is done.
        assertNull(MSDictApp.setCurrentCallback(null));
    }

    @Test
    public void keepsStylesAndCutsAfterMaxPreviewLength() throws Exception {
        String a = "a".repeat(100);
        dictionary("fr-en", "<phrase><b><i>Bi</i></b>H<sub>2</sub>x<sup>3</sup><br/>" + a + "<br/>" + a + "<br/>" + a + "</phrase>");
        updateWidget();
        Spanned text = (Spanned) widgetText();
        // Bi, H, 2, x and 3 give 6 characters, each break 1 and each run 100, so 6+1+100+1+100 =
        // 208 puts the cut after the second run, dropping the last break and run.
        assertEquals(208, text.length());
        StyleSpan[] styles = text.getSpans(0, 2, StyleSpan.class);
        assertEquals(2, styles.length);
        // A bold (1) and an italic (2) span both cover Bi, together 3.
        assertEquals(3, styles[0].getStyle() | styles[1].getStyle());
        // The subscript starts at the 2 after H, the superscript at the 3 after x.
        assertEquals(3, text.getSpanStart(text.getSpans(0, text.length(), SubscriptSpan.class)[0]));
        assertEquals(5, text.getSpanStart(text.getSpans(0, text.length(), SuperscriptSpan.class)[0]));
    }

    @Test
    public void licenceDecidesWhetherTheWordCarriesThePhrase() throws Exception {
        dictionary("fr-en", "<phrase>chat</phrase>");
        SharedPreferences licences = MSDictApp.getApp().getSharedPreferences(LicenseManager.class.getName(), 0);
        // The keys carry product 101 and site 7, the ids the test expects this dictionary file to
        // have.
        licences.edit().putBoolean("registered_101_7", true).commit();
        updateWidget();
        assertEquals(URL, tap(R.id.featured_word).getDataString());

        long day = 24L * 60 * 60 * 1000;
        // With the registration cleared and a day of validity left, getValidityPeriod gives 1, so
        // the URL stays.
        licences.edit().clear().putLong("expiry_101_7", System.currentTimeMillis() + day).commit();
        updateWidget();
        assertEquals(URL, tap(R.id.featured_word).getDataString());

        // Expired a day ago, the validity is 0 and the URL is no longer attached.
        licences.edit().putLong("expiry_101_7", System.currentTimeMillis() - day).commit();
        updateWidget();
        assertNull(tap(R.id.featured_word).getData());
    }

    @Test
    public void showsErrorsAndHandsBackToDisplacedCallback() throws Exception {
        // An unclosed phrase makes the parse fail.
        dictionary("bad", "<phrase>");
        FeaturedWordsWidget.UpdateService service = updateWidget();
        assertEquals(MSDictApp.getApp().getString(R.string.msg_widget_error), widgetText().toString());
        MSDictApp.setCurrentCallback(service);
        // With the service back in the slot, network progress shows the loading text on the
        // widget.
        MSDictApp.getApp().networkOperationStarted();
        assertEquals(MSDictApp.getApp().getString(R.string.msg_loading), widgetText().toString());

        // Leaves fr-en as the only dictionary file the widget can pick.
        new java.io.File(MSDictApp.getEngine().getCacheFolder(), "bad.xml").delete();
        dictionary("fr-en", "<phrase>chat</phrase>");
        ListActivity list = Robolectric.buildActivity(ListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(URL))).setup().get();
        // The list has the dictionary open, so the widget queries a word at once.
        updateWidget();
        // The test expects the update to give the slot back, so setCurrentCallback returns the
        // list as the previous holder.
        assertSame(list, MSDictApp.setCurrentCallback(null));
    }
}
