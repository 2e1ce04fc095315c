package com.Albedor.SelnoNia.resources;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static final int colorAccent         = 0x7f020000;
        public static final int colorNotificationIcon = 0x7f020001;
        public static final int colorPrimary        = 0x7f020002;
        public static final int colorPrimaryDark    = 0x7f020003;
    }
    public static final class drawable {
        private drawable() {}
        public static final int ic_stat_name        = 0x7f040016;
    }
}
