package com.dorlarex.weather;

/**
 * Resource IDs.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name              = 0x7f060000;
        public static int w_full                = 0x7f060001;
        public static int w_full_d              = 0x7f060002;
        public static int w_small               = 0x7f060005;
        public static int w_small_d             = 0x7f060006;
        public static int w_today               = 0x7f060009;
        public static int w_today_d             = 0x7f06000a;
        public static int w_temperature         = 0x7f060007;
        public static int w_temperature_d       = 0x7f060008;
        public static int w_next_hours          = 0x7f060003;
        public static int w_next_hours_d        = 0x7f060004;
    }

    public static final class drawable {
        private drawable() {}
        public static int widget_bg             = 0x7f020002;
        public static int ic_launcher_mark      = 0x7f020000;
        public static int ic_launcher_mono      = 0x7f020001;
        public static int wprev_full            = 0x7f020003;
        public static int wprev_small           = 0x7f020005;
        public static int wprev_today           = 0x7f020007;
        public static int wprev_temperature     = 0x7f020006;
        public static int wprev_next_hours      = 0x7f020004;
    }

    public static final class layout {
        private layout() {}
        public static int widget_full           = 0x7f040001;
        public static int widget_small          = 0x7f040005;
        public static int widget_today          = 0x7f040007;
        public static int widget_temperature    = 0x7f040006;
        public static int widget_next_hours    = 0x7f040003;
        public static int widget_now_row        = 0x7f040004;
        public static int widget_col            = 0x7f040000;
        public static int widget_message        = 0x7f040002;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f080000;
        public static int no_backup             = 0x7f080001;
        public static int widget_full           = 0x7f080002;
        public static int widget_small          = 0x7f080004;
        public static int widget_today          = 0x7f080006;
        public static int widget_temperature    = 0x7f080005;
        public static int widget_next_hours     = 0x7f080003;
    }

    public static final class color {
        private color() {}
        public static int w_ink                 = 0x7f010002;
        public static int w_paper               = 0x7f010003;
        public static int ic_launcher_bg        = 0x7f010000;
        public static int ic_launcher_ink       = 0x7f010001;
    }

    public static final class id {
        private id() {}
        public static int chart       = 0x7f030000;
        public static int cols        = 0x7f030001;
        public static int condition   = 0x7f030002;
        public static int days        = 0x7f030003;
        public static int highlow     = 0x7f030004;
        public static int icon        = 0x7f030005;
        public static int message     = 0x7f030006;
        public static int place       = 0x7f030007;
        public static int sub         = 0x7f030008;
        public static int temp        = 0x7f030009;
        public static int time        = 0x7f03000a;
        public static int top         = 0x7f03000b;
        public static int value       = 0x7f03000c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher  = 0x7f050000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Weather = 0x7f070000;
    }
}
