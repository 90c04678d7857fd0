package com.example.human.makevideo;

public final class R {
    public R() {
    }

    public static final class string {
        public static final int app_name = 2131558434;

        public string() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;
        public static final int ic_launcher_round = 2131492865;

        public mipmap() {
        }
    }

    public static final class color {
        public static final int colorAccent = 2131034154;
        public static final int colorPrimary = 2131034155;
        public static final int colorPrimaryDark = 2131034156;

        public color() {
        }
    }
}
