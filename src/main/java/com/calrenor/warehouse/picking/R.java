package com.calrenor.warehouse.picking;

/** Resource ids for this application. */
public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_alert = 0x7f010000;
        public static int ic_arrow_right = 0x7f010001;
        public static int ic_bell = 0x7f010002;
        public static int ic_chart = 0x7f010003;
        public static int ic_check = 0x7f010004;
        public static int ic_clock = 0x7f010005;
        public static int ic_document = 0x7f010006;
        public static int ic_help = 0x7f010007;
        public static int ic_home = 0x7f010008;
        public static int ic_inventory = 0x7f010009;
        public static int ic_launcher = 0x7f01000a;
        public static int ic_menu = 0x7f01000b;
        public static int ic_person = 0x7f01000c;
        public static int ic_scan = 0x7f01000d;
        public static int ic_settings = 0x7f01000e;
        public static int ic_truck = 0x7f01000f;
        public static int ic_workflow = 0x7f010010;
    }

    public static final class raw {
        private raw() {
        }

        public static int scan_error = 0x7f020000;
        public static int scan_item_complete = 0x7f020001;
        public static int scan_order_complete = 0x7f020002;
        public static int scan_success = 0x7f020003;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f030000;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f040000;
    }
}
