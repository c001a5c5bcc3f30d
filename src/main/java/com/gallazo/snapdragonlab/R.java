package com.gallazo.snapdragonlab;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int ic_launcher_background = 0x7f05029c;

    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0015;

        public static int ic_launcher_foreground = 0x7f0c0016;

        public static int ic_launcher_round = 0x7f0c0017;

    }

    public static final class string {

        private string() {
        }

        public static int app_name = 0x7f0f001e;

    }

    public static final class style {

        private style() {
        }

        public static int Theme_SnapDragonLab = 0x7f1001fc;

    }

    public static final class xml {

        private xml() {
        }

        public static int device_filter = 0x7f120001;

    }
}
