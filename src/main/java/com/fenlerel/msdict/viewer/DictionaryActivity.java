package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Base of the dictionary screens: while in front, its window's indeterminate progress indicator
 * follows the engine's network operations.
 */
public class DictionaryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MSDictApp.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        MSDictApp.setCurrentActivity(null);
        super.onPause();
    }
}
