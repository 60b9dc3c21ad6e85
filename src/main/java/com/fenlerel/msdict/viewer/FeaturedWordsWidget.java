/*
 * Home-screen widget that shows a short styled preview of a random article from a random
 * dictionary. onUpdate only starts UpdateService, which installs itself as the application's
 * current callback, picks a dictionary and, if it is not already open, opens it through
 * engine.exec. The engine's operationCompleted then triggers a random phrase request, and the
 * article arrives in loadDocument, which turns the node flow into a Spannable and pushes it to
 * every widget instance through RemoteViews. The _selectingDictionary flag tells
 * operationCompleted which step just finished. After the article load, the service clears the
 * application callback, tells the callback it displaced that it may resubmit, and stops itself.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.widget.RemoteViews;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.viewer.engine.LicenseManager;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;

import java.io.InputStream;

public class FeaturedWordsWidget extends AppWidgetProvider {
    /**
     * Cap on preview characters; both passes stop only after crossing it, so the text can exceed
     * it by part of one node.
     */
    static final int MAX_PREVIEW_LENGTH = 200;

    /**
     * Every instance is refreshed together, because updateContent updates by component name rather
     * than by the given ids.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // We need to run selectDictionary in asynch context so we want to launch
        // service for it instead of running it synchronously here
        context.startService(new Intent(context, UpdateService.class));
    }

    /**
     * Runs as a started service so the engine's asynchronous callbacks have a live receiver after
     * onUpdate returns.
     */
    public static class UpdateService extends Service implements MSDictApp.Callback
    {
        /**
         * Results of getVAlign, which the switch in loadDocument turns into spans.
         */
        static final int VA_BASELINE = 0;
        static final int VA_SUPERSCRIPT = 1;
        static final int VA_SUBSCRIPT = 2;

        /**
         * Bound to the looper of the thread that creates the service; later steps are posted
         * through it so they run after the current engine callback returns.
         */
        Handler _handler = new Handler();
        /**
         * Callback displaced when this service installed itself; it is told it may resubmit once
         * the widget work ends.
         */
        MSDictApp.Callback _oldCallback = null;
        /**
         * True between exec of a bare dictionary id and the matching operationCompleted.
         */
        boolean _selectingDictionary = false;
        String _lastOpenDictionaryId = null;

        @Override
        public IBinder onBind(Intent intent) {
            // Started-only service; binding is not supported.
            return null;
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public void onStart(Intent intent, int startId) {
            // Every start, including a tap on the widget's update button, picks a fresh dictionary
            // and word.
            selectDictionary();
        }

        // MSDEngineCallback
        public void dictionaryChanged() {
        }

        public void documentNotFound(String str) {
        }

        public void listUpdated() {
        }

        public void scrollList(int posY) {
        }

        @Override
        public void imageLoaded(String dictId, InputStream is) {
        }

        @Override
        public void loadDocument(String dictID, MSVDocumentNode doc, String phraseUrl) {
            // Pass one builds the plain text: nodes of type 1 append their Text(), and any other
            // node with content appends a single newline.
            StringBuffer sb = new StringBuffer();
            MSVStyle style = new MSVStyle();
            for (MSVDocumentNode node = doc; node != null; node = node.NextInFlow()) {
                if (node.Type() == 1) {
                    style.Empty();
                    node.GetMergedStyle(style, 128);
                    sb.append(node.Text());
                } else if (node.ContentLength() > 0)
                    sb.append("\n");
                // Checked after appending, so the node that crosses the cap is kept whole.
                if (sb.length() > MAX_PREVIEW_LENGTH)
                    break;
            }
            // Pass two walks the same nodes and mirrors pass one's offsets: pos grows by
            // ContentLength for type 1 nodes and by 1 for each newline, so spans line up only
            // while ContentLength matches the length of Text().
            Spannable spannable = new SpannableString(sb.toString());
            int pos = 0;
            for (MSVDocumentNode node = doc; node != null; node = node.NextInFlow()) {
                if (node.Type() == 1) {
                    // Set style spans
                    style.Empty();
                    node.GetMergedStyle(style, 4160);
                    // Bold and italic are independent flags in fontStyle, so one range can get
                    // both spans.
                    if ((style.fontStyle & 2) != 0) {
                        spannable.setSpan(new StyleSpan(Typeface.BOLD), pos, pos + node.ContentLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if ((style.fontStyle & 4) != 0) {
                        spannable.setSpan(new StyleSpan(Typeface.ITALIC), pos, pos + node.ContentLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Alignment is inherited from the nearest ancestor that sets it; see
                    // getVAlign.
                    switch (getVAlign(node)) {
                    case VA_BASELINE:
                        // Do nothing.
                        break;
                    case VA_SUPERSCRIPT:
                        spannable.setSpan(new SuperscriptSpan(), pos, pos + node.ContentLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    case VA_SUBSCRIPT:
                        spannable.setSpan(new SubscriptSpan(), pos, pos + node.ContentLength(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    }
                    pos += node.ContentLength();
                } else if (node.ContentLength() > 0)
                    pos++;
                // Same stop rule as pass one, so spans stay inside the text. Example: nodes of
                // length 150 and 60 leave both sb and pos at 210 after the second node, and both
                // loops stop there.
                if (pos > MAX_PREVIEW_LENGTH)
                    break;
            }

            // A fresh license manager is loaded on each article so the current registration state
            // is checked.
            LicenseManager _licenseManager = new LicenseManager(MSDictApp.getApp());
            _licenseManager.load();
            short productID = MSDictApp.getEngine().getDictProductId();
            short siteID = MSDictApp.getEngine().getDictSiteId();
            
            // Without a registration and with no validity period left, the phrase URL is dropped
            // and a tap opens the list screen without an article.
            updateContent(spannable, 
                    !_licenseManager.isRegistered(productID, siteID)
                    && _licenseManager.getValidityPeriod(productID, siteID) <= 0 ?
                    null : phraseUrl);
        }

        /**
         * Walks from the node up through its parents and returns the first explicit alignment: a
         * style with mask bit 0x20 and verticalAlign 1 gives subscript, and 2 gives superscript.
         * Any other value keeps climbing, and passing the root gives baseline.
         */
        static int getVAlign(MSVDocumentNode node) {
            for ( ; node != null; node = node.Parent() ) {
                MSVStyle style = node.GetStyle();
                if ( style != null && ( style.mask & 0x20 ) != 0 ) {
                    if ( style.verticalAlign == 1 )
                        return VA_SUBSCRIPT;
                    else if ( style.verticalAlign == 2 )
                        return VA_SUPERSCRIPT;
                }
            }
            return VA_BASELINE;
        }

        @Override
        public void networkOperationFinnished() {
        }

        @Override
        public void networkOperationStarted() {
            // Shown while the engine works over the network; with no phrase URL, a tap just opens
            // the list screen.
            String msg = MSDictApp.getApp().getString(R.string.msg_loading);
            updateContent(new SpannableString(msg), null);
        }

        @Override
        public void operationCompleted() {
            // First completion after selectDictionary: the flag is cleared first so the next
            // completion takes the finishing path below.
            if (_selectingDictionary) {
                _selectingDictionary = false;
                final MSDictEngine engine = MSDictApp.getEngine();
                if (engine.hasOpenDictionary()) {
                    // Captures the id and phrase count at post time so the load uses the
                    // dictionary that was just opened.
                    class LoadRandomWord implements Runnable {
                        String _id;
                        int _count;

                        LoadRandomWord(String id, int count) {
                            _id = id;
                            _count = count;
                        }

                        public void run() {
                            loadRandomWord(_id, _count);
                        }
                    };
                    // Posted rather than called directly, so the next exec starts after the engine
                    // finishes reporting this completion.
                    _handler.post(new LoadRandomWord(engine.getDictionaryId(), engine.phraseCount()));
                    return;
                }
            }

            // Finishing path, also reached when no dictionary opened: detach from the application
            // and let the displaced callback retry its own work.
            MSDictApp.setCurrentCallback(null);
            if (_oldCallback != null) {
                _oldCallback.canResubmitOperation();
                _oldCallback = null;
            }

            // stopSelf is posted so the service outlives the current callback.
            Runnable r = new Runnable() {
                public void run() {
                    stopSelf();
                }
            };
            _handler.post(r);
        }

        @Override
        public void setSearchText(String text) {
        }

        void selectDictionary() {
            final MSDictEngine engine = MSDictApp.getEngine();
            // onCreate normally sets the cache folder; this repeats it if the engine still has
            // none.
            if (engine.getCacheFolder() == null)
                MSDictApp.setCacheFolder();
            // Uniform pick: with 3 dictionaries, random() in [0,1) times 3 floors to 0, 1 or 2. An
            // empty list gives index 0, and the array access throws
            // ArrayIndexOutOfBoundsException.
            int idx = (int) ( java.lang.Math.floor(java.lang.Math.random() * engine.getDictionaries().length) );
            String id = engine.getDictionaries()[idx].getId();
            // If the chosen dictionary is already open, request a word at once; otherwise open it,
            // and operationCompleted continues the chain.
            if ( engine.getDictionaryId() != null && id.compareTo( engine.getDictionaryId() ) == 0 )
                loadRandomWord( engine.getDictionaryId(), engine.phraseCount() );
            else {
                MSDictApp.Callback oldCallback = MSDictApp.setCurrentCallback(this);
                // Not recorded when it is this service itself, so a repeated start keeps the
                // callback displaced the first time.
                if (!equals(oldCallback))
                    _oldCallback = oldCallback;
                _selectingDictionary = true;
                engine.exec(id);
            }
        }

        public void loadRandomWord(String id, int phraseCount) {
            // Same uniform pick over phrase indices; a phraseCount of 0 gives index 0.
            final int index = (int) ( java.lang.Math.floor(java.lang.Math.random() * phraseCount) );
            QueryBuilder queryBuilder = new QueryBuilder();
            queryBuilder.setIndex(index);
            queryBuilder.setArticleType((byte) 0);
            queryBuilder.setOperation((byte) 1);
            MSDictApp.Callback oldCallback = MSDictApp.setCurrentCallback(this);
            if (!equals(oldCallback))
                _oldCallback = oldCallback;
            // Cleared so the completion of this article load takes the finishing path in
            // operationCompleted.
            _selectingDictionary = false;
            // The query string follows '?' after the dictionary id to form the address the engine
            // executes.
            MSDictApp.getEngine().exec(id + "?" + queryBuilder.toString());
        }

        /**
         * Builds new RemoteViews holding the text, an update button that restarts this service,
         * and a tap on the text that opens ListActivity. When a phrase URL is given, it goes in as
         * ACTION_VIEW data.
         */
        void updateContent(Spannable spannable, String phraseUrl) {
            RemoteViews updateViews = new RemoteViews(getPackageName(), R.layout.featured_words_widget);
            updateViews.setTextViewText(R.id.featured_word, spannable);
            // Clicking the update button restarts this service
            Intent updateIntent = new Intent(this, UpdateService.class);
            PendingIntent pending = PendingIntent.getService(this, 0, updateIntent, 0);
            updateViews.setOnClickPendingIntent(R.id.button_update, pending);

            Intent intent = null;
            if (phraseUrl != null) {
                Uri data = Uri.parse(phraseUrl);
                intent = new Intent(Intent.ACTION_VIEW, data, getApplicationContext(), ListActivity.class);
            } else
                intent = new Intent(getApplicationContext(), ListActivity.class);

            pending = PendingIntent.getActivity(this, 0, intent, 0);
            updateViews.setOnClickPendingIntent(R.id.featured_word, pending);
            ComponentName thisWidget = new ComponentName(this, FeaturedWordsWidget.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            // Replaces the views of every instance of this widget at once.
            manager.updateAppWidget(thisWidget, updateViews);
        }

        @Override
        public void handleError(Throwable th) {
            // While this service is the current callback, errors appear in the widget text instead
            // of as a toast.
            String msg = MSDictApp.getApp().getString(R.string.msg_widget_error);
            updateContent(new SpannableString(msg), null);
        }

        @Override
        public void canResubmitOperation() {
            // Called when the process that displaced this service has finished; it restarts the
            // whole selection.
            selectDictionary();
        }

        public void audioStateLoaded(String dictionaryID, MSTalkingDictionaryManager.EWordState state) {
        }
    }
}
