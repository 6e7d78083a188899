/*
 * Holds constants used across the app: the version name and code that AuthApi.login reports to the
 * server, default and legacy endpoint addresses for the API, update manifests and route origin,
 * and the colour palette as packed ARGB integers.
 */
package com.calrenor.warehouse.picking;

final class AppConfig {
    /**
     * AuthApi.login sends this together with APP_VERSION_CODE, both in the form and in the
     * user_archives object.
     */
    static final String APP_VERSION_NAME = "5.4";

    static final int APP_VERSION_CODE = 330;

    static final String DEFAULT_API_BASE_URL = "https://test.api.example";

    static final String DEFAULT_UPDATE_MANIFEST_URL
            = "https://updates.example/update.json";

    static final String DEFAULT_ROUTE_ORIGIN = "0000 Sample Town, Example Street 1";

    static final String LEGACY_UPDATE_MANIFEST_URL = "https://d.updates.example/wv1.json";

    static final String LEGACY_PICKING_UPDATE_MANIFEST_URL = "https://updates.example/downloads/update.json";

    /**
     * Colours are 0xAARRGGBB integers, the form Android colour setters take; every entry starts
     * with alpha ff, so the whole palette is fully opaque.
     */
    static final int COLOR_PRIMARY = 0xff008f7a;

    static final int COLOR_PRIMARY_DARK = 0xff006b60;

    static final int COLOR_ACCENT = 0xff2878f6;

    static final int COLOR_BG = 0xfff6f8fb;

    static final int COLOR_SURFACE = 0xffffffff;

    static final int COLOR_SURFACE_SOFT = 0xfff8fafc;

    static final int COLOR_BORDER = 0xffe5eaf0;

    static final int COLOR_TEXT = 0xff101828;

    static final int COLOR_TEXT_SOFT = 0xff344054;

    static final int COLOR_MUTED = 0xff718096;

    static final int COLOR_PRIMARY_SOFT = 0xffe7f8f4;

    static final int COLOR_ACCENT_SOFT = 0xffeaf2ff;

    static final int COLOR_SUCCESS = 0xff17a966;

    static final int COLOR_SUCCESS_SOFT = 0xffe9f9f0;

    static final int COLOR_WARN = 0xffb45309;

    static final int COLOR_WARN_SOFT = 0xfffff2d8;

    static final int COLOR_DANGER = 0xffc81e1e;

    static final int COLOR_DANGER_SOFT = 0xffffe9e9;

    /**
     * Never instantiated; the class only groups constants.
     */
    private AppConfig() {}
}
