/*
 * Plays the home screen for the app under Robolectric: run copies dictionary files into the
 * engine's cache folder, updates the widget, prints its text, the intents its two views start and
 * whether the service stopped, then opens ListActivity with the word's intent and prints its text.
 * The static helpers are shared with the widget and list tests and all work on the single widget
 * id below.
 */
package com.fenlerel.msdict.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: does what a home screen does with the app, which Robolectric hosts.
 * mvn -q test -Dtest=HomeScreen [-Ddictionaries=DIR]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComponentAwareShadowAppWidgetManager.class)
public class HomeScreen {
    /**
     * The only widget placed; widgetView reads the views sent for this id.
     */
    static final int WIDGET_ID = 1;

    @Test
    public void run() throws Exception {
        // Defaults to the test resources; copies overwrite same-named files already in the cache
        // folder.
        File[] dictionaries = new File(System.getProperty("dictionaries", "src/test/resources/dictionaries")).listFiles();
        for (File file : dictionaries)
            Files.copy(file.toPath(), new File(MSDictApp.getEngine().getCacheFolder(), file.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        FeaturedWordsWidget.UpdateService service = updateWidget();
        System.out.println("Widget shows: " + widgetText());
        System.out.println("Its update button leads to: " + tap(R.id.button_update));
        Intent word = tap(R.id.featured_word);
        System.out.println("A tap on the word leads to: " + word);
        System.out.println("Update service stopped: " + shadowOf(service).isStoppedBySelf());
        ListActivity list = Robolectric.buildActivity(ListActivity.class, word).setup().get();
        System.out.println("ListActivity shows: \"" + listText(list) + "\"");
    }

    /**
     * Places the widget, sends it APPWIDGET_UPDATE and runs the service its onUpdate starts.
     */
    static FeaturedWordsWidget.UpdateService updateWidget() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName provider = new ComponentName(app, FeaturedWordsWidget.class);
        // Binding first lets getAppWidgetIds(provider) return this id, so component-wide updates
        // reach the widget.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(WIDGET_ID, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { WIDGET_ID }));
        // Delivers the broadcast, so onUpdate runs and queues the update service.
        shadowOf(Looper.getMainLooper()).idle();
        // Builds the service from the intent onUpdate started and runs one start command on it.
        FeaturedWordsWidget.UpdateService service = Robolectric.buildService(FeaturedWordsWidget.UpdateService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        // Runs what the service posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    static View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(WIDGET_ID).findViewById(id);
    }

    static CharSequence widgetText() {
        return ((TextView) widgetView(R.id.featured_word)).getText();
    }

    static String listText(ListActivity list) {
        // Expects the activity's content view to be a single TextView, the first child of the
        // content frame.
        return ((TextView) ((ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    /**
     * @return the intent of the activity or service that a tap on the widget's view starts.
     */
    static Intent tap(int id) {
        // The click fires the view's pending intent, which Robolectric records as a started
        // activity or service.
        widgetView(id).performClick();
        Application app = RuntimeEnvironment.getApplication();
        Intent activity = shadowOf(app).getNextStartedActivity();
        // Activities are checked first; each getNext call removes the intent it returns, so each
        // tap yields its own.
        return activity != null ? activity : shadowOf(app).getNextStartedService();
    }
}
