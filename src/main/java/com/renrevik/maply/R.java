package com.renrevik.maply;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131165262;
        public static final int activity_vertical_margin = 2131165263;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int maply_ic_launcher = 2131231086;

        private drawable() {
        }
    }

    public static final class id {
        public static final int action_settings = 2131296312;

        private id() {
        }
    }

    public static final class menu {
        public static final int main = 2131558400;

        private menu() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131755123;
        public static final int app_name = 2131755126;
        public static final int hello_world = 2131755443;

        private string() {
        }
    }

    public static final class style {
        public static final int AppBaseTheme = 2131820551;
        public static final int AppTheme = 2131820552;

        private style() {
        }
    }
}
