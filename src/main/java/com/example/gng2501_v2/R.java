package com.example.gng2501_v2;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int purple_200 = 2131034840;
        public static int purple_500 = 2131034841;
        public static int purple_700 = 2131034842;
        public static int teal_200 = 2131034855;
        public static int teal_700 = 2131034856;
        public static int white = 2131034859;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;
        public static int icons8_play_64 = 2131165333;

        private drawable() {
        }
    }

    public static final class id {
        public static int amp_level_id = 2131230792;
        public static int increase_amp_id = 2131230913;
        public static int record_button_id = 2131231042;
        public static int reduce_amp_id = 2131231044;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Gng2501_v2 = 2131755559;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
