package com.caltanix.sdk;

/**
 * Internal class to reference resources from the SDK library.
 */
public final class R {
    public static final class layout {
        public static final int nest_auth_webview_layout = 0x7f0c0034;

        private layout() {}
    }
    public static final class id {
        public static final int auth_webview = 0x7f090025;
        public static final int webview_progress = 0x7f090102;

        private id() {}
    }

    // make this an internal utility class
    private R() {}
}
