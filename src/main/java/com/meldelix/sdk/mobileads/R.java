package com.meldelix.sdk.mobileads;

public final class R {
    public static final class anim {
        public static final int fade_in = 2130968590;
        public static final int fade_out = 2130968591;
        public static final int timer_rotate = 2130968596;
    }

    public static final class drawable {
        public static final int btn_close_off = 2130837566;
        public static final int btn_close_on = 2130837567;
        public static final int progress_color = 2130837685;
        public static final int round_shape_button = 2130837686;
        public static final int timer_circle = 2130837688;
    }

    public static final class id {
        public static final int powerBar = 2131427583;
        public static final int redirectButton = 2131427587;
        public static final int timerAnimationLayout = 2131427588;
        public static final int timerAnimationView = 2131427589;
        public static final int timerLabel = 2131427590;
    }

    public static final class layout {
        public static final int power_bar = 2130903144;
        public static final int redirect = 2130903146;
        public static final int timer = 2130903151;
    }

    public static final class raw {
        public static final int default_settings = 2131034112;
        public static final int format = 2131034113;
        public static final int w2e_congrats = 2131034114;
        public static final int w2e_congrats_default = 2131034115;
    }

    public static final class string {
        public static final int app_name = 2131099648;
    }
}
