/*
 * Keeps integer identifiers for the app's named resources, one public static int per resource,
 * grouped into nested classes by kind: bool, color, drawable, mipmap, string, style and xml. The
 * outer class and each nested class have only a private constructor, so none is instantiated and
 * the values are read as static fields. The fields are not final, so their values can be
 * reassigned at run time.
 */
package com.drasavel.home;

public final class AppResources {
    /**
     * Private so the holder cannot be instantiated; it serves only as a namespace.
     */
    private AppResources() {
    }

    public static final class bool {
        public static int allow_cleartext = 2130968578;

        private bool() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2131034174;

        private color() {
        }
    }

    public static final class drawable {
        public static int android12splash = 2131165263;
        public static int background = 2131165264;
        public static int ic_launcher_foreground = 2131165285;
        public static int launch_background = 2131165286;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int launcher_icon = 2131492864;

        private mipmap() {
        }
    }

    /**
     * Identifiers for string resources, from the app name to service configuration keys.
     */
    public static final class string {
        public static int app_name = 2131623964;
        public static int com_crashlytics_android_build_id = 2131623972;
        public static int gcm_defaultSenderId = 2131623988;
        public static int google_api_key = 2131623989;
        public static int google_app_id = 2131623990;
        public static int google_crash_reporting_api_key = 2131623991;
        public static int google_storage_bucket = 2131623992;
        public static int project_id = 2131623995;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131689634;
        public static int NormalTheme = 2131689635;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131820544;
        public static int file_paths = 2131820545;
        public static int network_security_config = 2131820547;
        public static int provider_paths = 2131820548;

        private xml() {
        }
    }
}
