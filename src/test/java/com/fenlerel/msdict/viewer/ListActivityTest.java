/*
 * Checks ListActivity on its own: that it shows the phrase named by its intent URL, and that its
 * window's progress indicator follows network operations only while the activity is in front. The
 * callback slot is emptied after each test.
 */
package com.fenlerel.msdict.viewer;

import static com.fenlerel.msdict.viewer.MSDictEngineTest.dictionary;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
    @After
    public void freeSlot() {
        MSDictApp.setCurrentCallback(null);
    }

    @Test
    public void showsPhraseAtUrl() throws Exception {
        dictionary("fr-en", "<phrase>x</phrase><phrase><b>chat</b><br/>cat</phrase>");
        ListActivity list = Robolectric.buildActivity(ListActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("fr-en?index=1&articleType=0&operation=1"))).setup().get();
        // Index 1 picks the second phrase; its break node becomes the newline between chat and
        // cat.
        assertEquals("chat\ncat", HomeScreen.listText(list));
    }

    @Test
    public void progressIndicatorFollowsNetworkOperationsWhileInFront() {
        // Built without intent data, so no phrase is loaded.
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        // The framework's indeterminate progress view, found by its system id name.
        View progress = controller.get().getWindow().getDecorView()
                .findViewById(Resources.getSystem().getIdentifier("progress_circular", "id", "android"));
        MSDictApp.getApp().networkOperationStarted();
        assertEquals(View.VISIBLE, progress.getVisibility());
        MSDictApp.getApp().networkOperationFinnished();
        assertEquals(View.GONE, progress.getVisibility());
        // After pause the activity is no longer current, so a later start leaves the indicator
        // hidden.
        controller.pause();
        MSDictApp.getApp().networkOperationStarted();
        assertEquals(View.GONE, progress.getVisibility());
    }
}
