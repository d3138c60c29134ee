package com.garvotor.inventario.gun;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }
        public static int ic_garvotor_notification = 2130968597;
        public static int ic_inventory = 2130968598;
        public static int ic_inventory_v11 = 2130968599;
        public static int ic_inventory_v17 = 2130968600;
        public static int ic_inventory_v34 = 2130968601;
        public static int ic_stage_menu = 2130968602;
    }

    public static final class string {
        private string() { }
        public static int gcm_defaultSenderId = 2131296275;
        public static int google_api_key = 2131296276;
        public static int google_app_id = 2131296277;
        public static int google_crash_reporting_api_key = 2131296278;
        public static int google_storage_bucket = 2131296279;
        public static int project_id = 2131296280;
    }

    public static final class style {
        private style() { }
        public static int AppTheme = 2131361792;
    }
}
