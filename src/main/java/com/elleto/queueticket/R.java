package com.elleto.queueticket;

public final class R {

    private R() {}

    public static final class layout {
        private layout() {}

        public static int activity_login = 2131427356;
        public static int activity_main = 2131427357;
    }

    public static final class id {
        private id() {}

        public static int btn_login = 2131230785;
        public static int btn_logout = 2131230786;
        public static int btn_take = 2131230787;
        public static int et_password = 2131230805;
        public static int et_username = 2131230806;
        public static int et_wrist_band = 2131230807;
        public static int kbd_alpha = 2131230822;
        public static int kbd_digit = 2131230823;
        public static int kbd_panel = 2131230824;
        public static int panel_number = 2131230840;
        public static int progress = 2131230842;
        public static int tv_device = 2131230899;
        public static int tv_error = 2131230900;
        public static int tv_ticket_number = 2131230901;
        public static int tv_title = 2131230902;
        public static int tv_type_name = 2131230903;
        public static int tv_version = 2131230904;
        public static int tv_waiting = 2131230905;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558428;
        public static int btn_take = 2131558429;
        public static int no_record = 2131558437;
        public static int no_waiting = 2131558438;
        public static int waiting_count = 2131558441;
        public static int waiting_unknown = 2131558442;
        public static int your_number = 2131558443;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_card = 2131165263;
        public static int bg_circle = 2131165264;
        public static int bg_dot_gray = 2131165265;
        public static int bg_dot_green = 2131165266;
        public static int bg_dot_red = 2131165267;
        public static int bg_input = 2131165268;
        public static int bg_key_soft = 2131165269;
        public static int bg_key_white = 2131165270;
        public static int bg_take_btn = 2131165271;
        public static int bg_win_btn = 2131165272;
    }

    public static final class color {
        private color() {}

        public static int accent = 2131034137;
        public static int bg_card = 2131034146;
        public static int bg_circle = 2131034147;
        public static int bg_dark = 2131034148;
        public static int bg_input = 2131034149;
        public static int bg_win = 2131034150;
        public static int gold = 2131034169;
        public static int green = 2131034170;
        public static int key_ink = 2131034173;
        public static int orange = 2131034188;
        public static int red = 2131034197;
        public static int text_dim = 2131034210;
        public static int text_primary = 2131034211;
        public static int text_secondary = 2131034212;
    }

    public static final class style {
        private style() {}

        public static int Theme_QueueTicket = 2131624202;
        public static int TicketWinBtn = 2131624212;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755009;
    }
}
