package com.fenlerel.msdict.viewer;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric 4.18.1 shadows only updateAppWidget(int / int[], RemoteViews); the
 * updateAppWidget(ComponentName, RemoteViews) call goes to a null IAppWidgetService proxy
 * and is lost. Route it to the ids bound for that provider.
 */
@Implements(AppWidgetManager.class)
public class ComponentAwareShadowAppWidgetManager extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
