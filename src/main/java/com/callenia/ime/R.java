package com.callenia.ime;

public final class R {
    private R() { }

    public static final class id {
        private id() { }

        public static int etTest = 0x7f08005b;
        public static int btnGotoImeSetting = 0x7f080041;

        public static int candidate_bar    = 0x7f080046;
        public static int candidate_scroll = 0x7f080048;
        public static int candidate_list   = 0x7f080047;
        public static int keyboard_container = 0x7f080069;
        public static int mode_label       = 0x7f080070;

        public static int calendarList = 0x7f080043;
        public static int calendarPage = 0x7f080044;
        public static int calendarView = 0x7f080045;
        public static int clipText     = 0x7f08004d;
        public static int clipTime     = 0x7f08004e;
        public static int clip_button  = 0x7f08004f;
        public static int recentList   = 0x7f08007e;
        public static int recentPage   = 0x7f08007f;
        public static int searchInput  = 0x7f080086;
        public static int searchList   = 0x7f080087;
        public static int searchPage   = 0x7f080088;
        public static int tabCalendar  = 0x7f0800a0;
        public static int tabRecent    = 0x7f0800a2;
        public static int tabSearch    = 0x7f0800a3;
    }

    public static final class layout {
        private layout() { }

        public static int keyboard_view = 0x7f0b0020;
        public static int activity_clipboard = 0x7f0b001c;
        public static int activity_settings = 0x7f0b001d;
        public static int item_clip = 0x7f0b001f;
    }

    public static final class drawable {
        private drawable() { }

        public static int key_bg         = 0x7f07005f;
        public static int key_bg_accent  = 0x7f070060;
        public static int key_bg_special = 0x7f070061;
        public static int candidate_bg   = 0x7f070057;
        public static int ic_launcher    = 0x7f07005e;
    }

    public static final class xml {
        private xml() { }

        public static int method = 0x7f0f0000;
    }

    public static final class string {
        private string() { }

        public static int app_name = 0x7f0c001c;
        public static int test_hint = 0x7f0c0028;
        public static int settings_subtitle = 0x7f0c0026;
        public static int settings_footer = 0x7f0c0025;
        public static int version_name = 0x7f0c0029;
    }

    public static final class style {
        private style() { }

        public static int Theme_CalleNiaImeDemo = 0x7f0d010a;
    }
}
