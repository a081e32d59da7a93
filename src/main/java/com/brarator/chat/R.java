package com.brarator.chat;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher      = 0x7f040008;
        public static int ic_bolt_notif    = 0x7f040001;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name             = 0x7f090003;
        public static int sync_channel_name    = 0x7f090063;
        public static int sync_channel_desc    = 0x7f090062;
        public static int sync_running          = 0x7f090064;
        public static int messages_channel_name = 0x7f090056;
    }

    public static final class style {
        private style() {}
        public static int Theme_Brarator = 0x7f0a0009;
    }
}
