package com.seltezo.orderprinter;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int dropdown_above_enter = 2130771968;
        public static int dropdown_above_exit = 2130771969;
        public static int dropdown_below_enter = 2130771970;
        public static int dropdown_below_exit = 2130771971;
        private anim() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 2130837504;

        private color() {
        }
    }

    public static final class drawable {
        public static int dialog_background_dark = 2130903040;
        public static int dialog_background_light = 2130903041;
        public static int ic_arrow_down = 2130903042;
        public static int ic_arrow_up = 2130903043;
        public static int ic_bell = 2130903044;
        public static int ic_book_open = 2130903045;
        public static int ic_calendar_clock = 2130903046;
        public static int ic_check = 2130903047;
        public static int ic_chevron_left = 2130903048;
        public static int ic_chevron_right = 2130903049;
        public static int ic_download = 2130903050;
        public static int ic_external_link = 2130903051;
        public static int ic_eye = 2130903052;
        public static int ic_eye_off = 2130903053;
        public static int ic_grip_vertical = 2130903054;
        public static int ic_image_off = 2130903055;
        public static int ic_image_plus = 2130903056;
        public static int ic_languages = 2130903057;
        public static int ic_layers_3 = 2130903058;
        public static int ic_layout_grid = 2130903059;
        public static int ic_list_checks = 2130903060;
        public static int ic_moon = 2130903061;
        public static int ic_nav_history = 2130903062;
        public static int ic_nav_products = 2130903063;
        public static int ic_nav_settings = 2130903064;
        public static int ic_nav_tables = 2130903065;
        public static int ic_package = 2130903066;
        public static int ic_pencil = 2130903067;
        public static int ic_plus = 2130903068;
        public static int ic_printer = 2130903069;
        public static int ic_qr_code = 2130903070;
        public static int ic_refresh_cw = 2130903071;
        public static int ic_server = 2130903072;
        public static int ic_shield_check = 2130903073;
        public static int ic_trash_2 = 2130903074;
        public static int ic_type = 2130903075;
        public static int ic_users = 2130903076;
        public static int ic_x = 2130903077;
        private drawable() {
        }
    }

    public static final class font {
        public static int fira_sans = 2130968576;
        public static int fira_sans_bold = 2130968577;
        public static int fira_sans_regular = 2130968578;
        public static int noto_sans = 2130968579;
        public static int noto_sans_bold = 2130968580;
        public static int noto_sans_regular = 2130968581;
        public static int open_sans = 2130968582;
        public static int open_sans_bold = 2130968583;
        public static int open_sans_regular = 2130968584;
        public static int roboto = 2130968585;
        public static int roboto_bold = 2130968586;
        public static int roboto_regular = 2130968587;
        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131034112;
        public static int ic_launcher_foreground = 2131034113;
        public static int ic_launcher_round = 2131034114;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131099648;
        public static int diagnostics_privacy_summary = 2131099649;
        public static int diagnostics_privacy_title = 2131099650;

        private string() {
        }
    }

    public static final class style {
        public static int AppDialogDark = 2131165184;
        public static int AppDialogLight = 2131165185;
        public static int AppTheme = 2131165186;
        public static int AppThemeDark = 2131165187;
        public static int AppThemeLight = 2131165188;
        public static int EasyOrdersDropdownAboveAnimation = 2131165189;
        public static int EasyOrdersDropdownBelowAnimation = 2131165190;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131230720;
        public static int data_extraction_rules = 2131230721;

        private xml() {
        }
    }
}
