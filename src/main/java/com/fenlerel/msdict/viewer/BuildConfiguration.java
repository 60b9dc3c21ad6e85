/*
 * Compile-time build switches and constants that configure the purchase link, the platform name,
 * the target device kind and the links to more products.
 */
package com.fenlerel.msdict.viewer;

public class BuildConfiguration {

    public static final boolean DEBUG = false;

    public static final boolean COMMERCIAL = false;

    public static final boolean MERGE_ABOUTS = false;

    /**
     * Format string for String.format: the first five placeholders are filled in order and %6$s
     * and %7$s are positional, so callers pass seven arguments, three integers followed by four
     * strings.
     */
    public static final String PRODUCT_BUY_URL = "http://www.vendor.example/getproductname.asp?PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s&Device=%6$s&Manufacturer=%7$s";

    public static final String ANDROID_PLATFORM_NAME = "Android";

    // android: 0, bn: 1
    public static final int DEVICE = BuildConfiguration.DEVICE_UNDEFINED;
    // DEVICE_UNDEFINED considered as true android device, but we have such constant
    public static final int DEVICE_UNDEFINED = 0;
    public static final int DEVICE_NOOK = 1;

    /**
     * The first entry uses the market: scheme and the second a plain web page.
     */
    public static final String[] MORE_PRODUCTS_URLS = {
            "market://search?q=pub:\"Example Publisher\"",

            "http://www.vendor.example/mobile/products-mp.html?platform=Android",
    };
}
