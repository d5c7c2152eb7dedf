package net.calnovo.apropos;

/** Ressourcen-Kennungen der App. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f020000;
        public static int widget_hintergrund = 0x7f020001;
    }

    public static final class layout {
        private layout() {}
        public static int widget_zahlen = 0x7f040000;
    }

    public static final class xml {
        private xml() {}
        public static int widget_zahlen_info = 0x7f070001;
        public static int network_security_config = 0x7f070000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f060000;
        public static int widget_beschreibung = 0x7f060017;
        public static int widget_stand = 0x7f06001a;
        public static int widget_nicht_gekoppelt = 0x7f060019;
        public static int widget_koppeln_hinweis = 0x7f060018;
        public static int offline_title = 0x7f06000d;
        public static int offline_text = 0x7f06000c;
        public static int mixed_title = 0x7f060003;
        public static int mixed_text = 0x7f060002;
        public static int mixed_change = 0x7f060001;
        public static int mixed_use_server = 0x7f060004;
        public static int setup_title = 0x7f060011;
        public static int setup_hint = 0x7f060010;
        public static int setup_fixed = 0x7f06000f;
        public static int setup_example = 0x7f06000e;
        public static int source_title = 0x7f060016;
        public static int source_server = 0x7f060014;
        public static int source_server_hint = 0x7f060015;
        public static int source_package = 0x7f060012;
        public static int source_package_hint = 0x7f060013;
        public static int mode_pos = 0x7f06000a;
        public static int mode_mobile = 0x7f060009;
        public static int mode_sco = 0x7f06000b;
        public static int mode_backoffice = 0x7f060005;
        public static int mode_kiosk = 0x7f060007;
        public static int mode_lager = 0x7f060008;
        public static int mode_display = 0x7f060006;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f010000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f050000;
    }

    public static final class id {
        private id() {}
        public static int widget_wurzel = 0x7f030003;
        public static int widget_titel = 0x7f030001;
        public static int widget_umsatz = 0x7f030002;
        public static int widget_zeile = 0x7f030004;
        public static int widget_stand = 0x7f030000;
    }
}
