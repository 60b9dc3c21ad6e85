package com.fenlerel.msdict.viewer.engine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Registrations and validity periods (expiry times) per product and site, as stored in the app's
 * own preferences file under "registered_<product>_<site>" and "expiry_<product>_<site>". The app
 * itself stores none.
 */
public class LicenseManager {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Context _context;
    private SharedPreferences _prefs = null;

    public LicenseManager(Context context) {
        _context = context;
    }

    public void load() {
        _prefs = _context.getSharedPreferences(LicenseManager.class.getName(), 0);
    }

    public boolean isRegistered(short productId, short siteId) {
        return _prefs.getBoolean("registered_" + productId + "_" + siteId, false);
    }

    /**
     * @return whole or part days left, 0 when no validity is stored or it has passed.
     */
    public int getValidityPeriod(short productId, short siteId) {
        long left = _prefs.getLong("expiry_" + productId + "_" + siteId, 0) - System.currentTimeMillis();
        return left > 0 ? (int) ((left + DAY_MILLIS - 1) / DAY_MILLIS) : 0;
    }
}
