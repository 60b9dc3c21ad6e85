/*
 * Application object that creates the single MSDictEngine in onCreate, passing itself as the
 * engine's event receiver. It relays each engine event to whichever Callback was last installed
 * through setCurrentCallback, and drops events when none is installed. Static fields hold the
 * current callback, the dictionary activity whose progress indicator follows network operations,
 * and the last search text. Errors go to the current callback when one is set and otherwise to a
 * toast. History is kept in private shared preferences.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.dictionary.v2.dbimpl.WirelessDictionaryDB;
import com.fenlerel.msdict.viewer.engine.MSDEngineCallback;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.msdict.viewer.history.AndroidHistory;
import com.fenlerel.tdict.base.TDictException;

import java.io.File;
import java.io.InputStream;

public class MSDictApp extends Application implements MSDEngineCallback {
    public final static byte VIEWER_VERSION = 7;

    // Instances and iface for callbacks
    private static MSDictApp _instance = null;
    /**
     * Set in onCreate and cleared in onTerminate, together with _instance; getApp and getEngine
     * return null outside that span.
     */
    private static MSDictEngine _engine = null;

    public static final String PREFKEY_SHOW_LICENSE_AGREEMENT = "show_license_agreement";
    public static final String PREFKEY_TEXT_SIZE = "TextSize";
    public static final String PREFKEY_LAST_OPEN_DICT = "LastOpenDict";
    
    /**
     * Receiver of the engine events forwarded by the application, plus error
     * handling and resubmit notifications.
     */
    interface Callback extends MSDEngineCallback {
        /**
         * Called when an error should be reported to the user.
         *
         * @param th the error
         */
        void handleError(Throwable th);

        /**
         * Called when a previously interrupted operation may be started again.
         */
        void canResubmitOperation();
    }
    /**
     * Holds a single receiver: installing a new one drops the old, so callers keep the returned
     * value if they need it again.
     */
    private static Callback _currentCallback = null;
    /**
     * Receives the indeterminate progress indicator updates.
     */
    static Activity _dictionaryActivity;
    static String _searchText = null;

    public static MSDictApp getApp() {
        return _instance;
    }

    public static MSDictEngine getEngine() {
        return _engine;
    }

    /**
     * @return the media directory if it exists, null otherwise.
     */
    public static String getMediaDir() {
        String m = "/mnt/media";
        File f = new File(m);
        if (f.exists() && f.isDirectory())
            return m;
        return null;
    }

    public static String getSearchText() {
        return _searchText;
    }

    /**
     * Ids 1 to 8 each map to a message string. Any other id reaches the debug assertion and, if
     * that returns, yields 0.
     */
    public static int getTDictExceptionResourceId(int errId) {
        int id = 0;
        switch (errId) {
        case 1:
            id = R.string.msg_audioplayer_notinitialized;
            break;
        case 3:
            id = R.string.msg_cannotplaysound;
            break;
        case 4:
            id = R.string.msg_connection_error;
            break;
        case 8:
            id = R.string.msg_servererror;
            break;
        case 5:
            id = R.string.msg_invalidresponse;
            break;
        case 6:
            id = R.string.msg_invalidversion;
            break;
        case 7:
            id = R.string.msg_getlistfailure;
            break;
        case 2:
            id = R.string.msg_module_notloaded;
            break;
        default:
            DebugUtils.Assert(false);
        }
        return id;
    }

    public static String getTDictExceptionText(TDictException dex) {
        Context ctx = getApp().getApplicationContext();
        return ctx.getString(getTDictExceptionResourceId(dex.getErrId()));
    }

    /**
     * Errors go only to the current callback when one is installed, so no toast appears then.
     */
    public static void handleError(Throwable th) {
        if (_currentCallback != null) {
            _currentCallback.handleError(th);
        } else
            showToastMsg(th);
    }

    public static AndroidHistory readHistory() {
        // The file name is the class name plus "#history"; writeHistory must use the same name and
        // the same empty key prefix.
        SharedPreferences prefs = getApp().getSharedPreferences(MSDictApp.class.getName() + "#history", Context.MODE_PRIVATE);
        AndroidHistory history = AndroidHistory.readFromPrefs(prefs, ""); 
        // Nothing stored yields an empty history, so callers never get null.
        if (history == null)
            history = new AndroidHistory();
        return history;
    }

    public static void setCacheFolder() {
        String root = MSDictApp.getMediaDir();
        // Prefers a folder under the media directory when that directory exists.
        String cacheFolder = root != null ? root + "/.Example Vendor" : null;
        if (cacheFolder != null)
            MSDictApp.getEngine().setCacheFolder(cacheFolder);
        else {
            cacheFolder = android.os.Environment.getExternalStorageState();
            // 0: external storage, 1: internal storage
            int type = android.os.Environment.MEDIA_MOUNTED.equals(cacheFolder) ? 0 : 1;
            MSDictApp.getEngine().setCacheFolder(type);
        }
    }

    /**
     * Syncs the indicator at once if the engine is already caching, so a newly attached activity
     * shows the current state.
     */
    public static void setCurrentActivity(DictionaryActivity pActivity) {
        _dictionaryActivity = pActivity;
        if (_dictionaryActivity != null)
            _dictionaryActivity.setProgressBarIndeterminateVisibility( getEngine().isCaching() );
    }

    /**
     * Returns the previous callback so callers, such as the widget service, can notify it later.
     */
    public static Callback setCurrentCallback(Callback pCallback) {
        Callback oldValue = _currentCallback;
        _currentCallback = pCallback;
        return oldValue;
    }

    /**
     * A TDictException shows its mapped resource text, and a ServerConnectionException shows its
     * own message unchanged. Any other non-empty message gets the simple class name in front, e.g.
     * an IOException with message "timeout" shows "IOException: timeout".
     */
    private static void showToastMsg(Throwable th) {
        String msg = th.getMessage();
        if (TDictException.class.isInstance(th)) {
            TDictException dex = (TDictException )th;
            msg = getTDictExceptionText(dex);
        } else if (WirelessDictionaryDB.ServerConnectionException.class.isInstance(th)) { 
            // Show the message without the exception class name
        } else { 
        if (msg != null && msg.length() > 0) {
            String s = th.getClass().toString();
            if (s.contains("."))
                s = s.substring(s.lastIndexOf('.') + 1);
            msg = s + ": " + msg;
        }
        }
        // Only a null message falls back to toString(); an empty one stays empty.
        if (msg == null)
            msg = th.toString();
        Toast toast = Toast.makeText(getApp().getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.show();
    }

    public static void writeHistory(AndroidHistory history) {
        SharedPreferences prefs = getApp().getSharedPreferences(MSDictApp.class.getName() + "#history", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        history.writeToPrefs(ed, "");
        // commit writes synchronously before returning.
        ed.commit();
    }

    /**
     * This and the event methods below forward to the current callback when one is installed and
     * otherwise drop the event.
     */
    public void dictionaryChanged() {
        if (_currentCallback != null)
            _currentCallback.dictionaryChanged();
    }

    public void documentNotFound(String phraseUrl) {
        if (_currentCallback != null)
            _currentCallback.documentNotFound(phraseUrl);
    }

    /**
     * Returns the package versionCode, or 0 if the lookup throws.
     */
    public int getMSDictVersion() {
        int version = 0;
        try {
            String s = getPackageName();
            PackageInfo pi = getPackageManager().getPackageInfo(s, 0);
            version = pi.versionCode;
        } catch (Exception e) {
        }
        return version;
    }

    @Override
    public void imageLoaded(String dictId, InputStream is) {
        if (_currentCallback != null)
            _currentCallback.imageLoaded(dictId, is);
    }

    public void listUpdated() {
        if (_currentCallback != null)
            _currentCallback.listUpdated();
    }

    public void loadDocument(String dictID, MSVDocumentNode doc, String phraseUrl) {
        if (_currentCallback != null)
            _currentCallback.loadDocument(dictID, doc, phraseUrl);
    }

    /**
     * Hides the progress indicator and notifies the current callback.
     */
    public void networkOperationFinnished() {
        // The activity's indicator is updated before the callback is told, whether or not a
        // callback is installed.
        if (_dictionaryActivity != null)
            _dictionaryActivity.setProgressBarIndeterminateVisibility(false);
        if (_currentCallback != null)
            _currentCallback.networkOperationFinnished();
    }

    public void networkOperationStarted() {
        if (_dictionaryActivity != null)
            _dictionaryActivity.setProgressBarIndeterminateVisibility(true);
        if (_currentCallback != null)
            _currentCallback.networkOperationStarted();
    }

    public void onCreate() {
        super.onCreate();
        // Set first so getApp works while the engine is built.
        _instance = this;

        DebugUtils.Init(false);

        _engine = new MSDictEngine(this, this);

        // Must follow engine creation, since setCacheFolder reaches the engine through
        // getEngine().
        MSDictApp.setCacheFolder();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTerminate() {
        _instance = null;

        // The open dictionary is closed before the static engine reference is cleared.
        _engine.closeDictionary();
        _engine = null;
        super.onTerminate();
    }

    public void operationCompleted() {
        if (_currentCallback != null)
            _currentCallback.operationCompleted();
    }

    public void scrollList(int posY) {
        if (_currentCallback != null)
            _currentCallback.scrollList(posY);
    }

    public void setSearchText(String text) {
        // Stored even with no callback installed, so getSearchText still returns it later.
        _searchText = text;
        if (_currentCallback != null)
            _currentCallback.setSearchText(text);
    }
}
