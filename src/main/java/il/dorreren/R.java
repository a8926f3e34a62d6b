package il.dorreren;

public final class R {
    private R() {}

    public static final class color {
        public static int brand_icon_background = 2131034114;
        public static int widget_amount = 2131034135;
        public static int widget_background = 2131034136;
        public static int widget_border = 2131034137;
        public static int widget_expense = 2131034138;
        public static int widget_secondary = 2131034139;
        public static int widget_text = 2131034140;
        private color() {}
    }

    public static final class drawable {
        public static int brand_icon_foreground = 2131165185;
        public static int ic_car_status = 2131165219;
        public static int ic_delete = 2131165220;
        public static int ic_launcher = 2131165221;
        public static int ic_whatsapp = 2131165222;
        public static int navigator_mark = 2131165249;
        public static int navigator_splash = 2131165250;
        public static int shaliah_logo = 2131165270;
        public static int shaliah_splash = 2131165271;
        public static int widget_background = 2131165272;
        private drawable() {}
    }

    public static final class id {
        public static int widget_distance = 2131230828;
        public static int widget_elapsed = 2131230829;
        public static int widget_expense = 2131230830;
        public static int widget_root = 2131230831;
        public static int widget_status = 2131230832;
        public static int widget_total = 2131230833;
        private id() {}
    }

    public static final class layout {
        public static int guard_yandex_map = 2131361793;
        public static int widget_earnings = 2131361805;
        public static int widget_earnings_compact = 2131361806;
        private layout() {}
    }

    public static final class raw {
        public static int guard_alarm = 2131427328;
        public static int guard_countries = 2131427329;
        public static int guard_countries_license = 2131427330;
        public static int guard_success = 2131427331;
        public static int maplibre_licenses = 2131427333;
        public static int tip_cash = 2131427334;
        public static int tip_check = 2131427335;
        private raw() {}
    }

    public static final class string {
        public static int account_explanation = 2131492864;
        public static int account_google_client_id = 2131492865;
        public static int account_guest = 2131492866;
        public static int account_guest_finish_warning = 2131492867;
        public static int account_guest_finished = 2131492868;
        public static int account_guest_settings = 2131492869;
        public static int account_later = 2131492870;
        public static int account_server_url = 2131492871;
        public static int account_settings = 2131492872;
        public static int account_sign_in = 2131492873;
        public static int account_title = 2131492874;
        public static int app_name = 2131492876;
        public static int widget_description = 2131492910;
        public static int widget_distance_preview = 2131492911;
        public static int widget_ready = 2131492912;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131558400;
        private style() {}
    }

    public static final class xml {
        public static int automotive_app_desc = 2131689472;
        public static int earnings_widget_info = 2131689473;
        public static int navigator_data_extraction_rules = 2131689474;
        private xml() {}
    }
}
