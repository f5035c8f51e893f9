package cc.welbetix.xpclock;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int night_accent = 0x7f0502d0;
        public static int night_black = 0x7f0502d1;
        public static int night_blue = 0x7f0502d2;
        public static int night_popup = 0x7f0502d3;
        public static int night_surface = 0x7f0502d4;
        public static int purple_200 = 0x7f0502df;
        public static int purple_500 = 0x7f0502e0;
        public static int purple_700 = 0x7f0502e1;
        public static int teal_200 = 0x7f0502ee;
        public static int teal_700 = 0x7f0502ef;
        public static int white = 0x7f0502f2;
        public static int xpclock_launcher_background = 0x7f0502f3;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_action_add = 0x7f070087;
        public static int ic_action_archive = 0x7f070088;
        public static int ic_action_arrow_back = 0x7f070089;
        public static int ic_action_bookmark = 0x7f07008a;
        public static int ic_action_bookmark_check = 0x7f07008b;
        public static int ic_action_cancel = 0x7f07008c;
        public static int ic_action_collapse_content = 0x7f07008d;
        public static int ic_action_copyright = 0x7f07008e;
        public static int ic_action_delete = 0x7f07008f;
        public static int ic_action_download = 0x7f070090;
        public static int ic_action_edit = 0x7f070091;
        public static int ic_action_height = 0x7f070092;
        public static int ic_action_keep = 0x7f070093;
        public static int ic_action_keep_off = 0x7f070094;
        public static int ic_action_lap_flaticon = 0x7f070095;
        public static int ic_action_list_alt_add = 0x7f070096;
        public static int ic_action_no_sound = 0x7f070097;
        public static int ic_action_pause = 0x7f070098;
        public static int ic_action_play = 0x7f070099;
        public static int ic_action_replay = 0x7f07009a;
        public static int ic_action_reset_flaticon = 0x7f07009b;
        public static int ic_action_restart = 0x7f07009c;
        public static int ic_action_resume = 0x7f07009d;
        public static int ic_action_send = 0x7f07009e;
        public static int ic_action_share = 0x7f07009f;
        public static int ic_action_snooze = 0x7f0700a0;
        public static int ic_action_start_time = 0x7f0700a1;
        public static int ic_action_stop = 0x7f0700a2;
        public static int ic_action_unfold_more = 0x7f0700a3;
        public static int ic_alert_brand_awareness = 0x7f0700a4;
        public static int ic_alert_graphic_eq = 0x7f0700a5;
        public static int ic_alert_graphic_eq_off = 0x7f0700a6;
        public static int ic_alert_volume_mute = 0x7f0700a7;
        public static int ic_launcher_background = 0x7f0700b2;
        public static int ic_launcher_foreground = 0x7f0700b3;
        public static int ic_more_about = 0x7f0700b7;
        public static int ic_more_chime = 0x7f0700b8;
        public static int ic_more_help = 0x7f0700b9;
        public static int ic_more_horiz = 0x7f0700ba;
        public static int ic_more_notifications = 0x7f0700bb;
        public static int ic_more_sequence_timer = 0x7f0700bc;
        public static int ic_more_settings = 0x7f0700bd;
        public static int ic_nav_alarm = 0x7f0700c2;
        public static int ic_nav_global_clock = 0x7f0700c3;
        public static int ic_nav_more = 0x7f0700c4;
        public static int ic_nav_stopwatch = 0x7f0700c5;
        public static int ic_nav_timers = 0x7f0700c6;
        public static int xpclock_icon = 0x7f070113;
        public static int xpclock_icon_bigxp = 0x7f070114;
        public static int xpclock_icon_centered_smallgraph = 0x7f070115;
        public static int xpclock_launcher_foreground = 0x7f070116;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
        public static int xpclock_launcher = 0x7f0d0002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int alarm = 0x7f0f0000;
        public static int cat_long = 0x7f0f0001;
        public static int cat_short = 0x7f0f0002;
        public static int cat_short_cute = 0x7f0f0003;
        public static int cricket_long = 0x7f0f0004;
        public static int cricket_short = 0x7f0f0005;
        public static int ding = 0x7f0f0006;
        public static int dog_long = 0x7f0f0007;
        public static int dog_short = 0x7f0f0008;
        public static int frog_long = 0x7f0f0009;
        public static int frog_short = 0x7f0f000a;
        public static int morning = 0x7f0f000b;
        public static int note = 0x7f0f000c;
        public static int ringtone_058 = 0x7f0f000d;
        public static int ringtone_088 = 0x7f0f000e;
        public static int rooster = 0x7f0f000f;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f10001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_XpClock = 0x7f110271;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;

        private xml() {
        }
    }
}
