package com.briletro.cryptoticker;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130837512;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2130968582;
        public static int ic_stat = 2130968583;
        public static int tv_banner = 2130968597;
        public static int widget_bg = 2130968598;
    }
    public static final class id {
        private id() {}
        public static int w_name1 = 2131034204;
        public static int w_name2 = 2131034205;
        public static int w_name3 = 2131034206;
        public static int w_name4 = 2131034207;
        public static int w_pct1 = 2131034208;
        public static int w_pct2 = 2131034209;
        public static int w_pct3 = 2131034210;
        public static int w_pct4 = 2131034211;
        public static int w_price1 = 2131034212;
        public static int w_price2 = 2131034213;
        public static int w_price3 = 2131034214;
        public static int w_price4 = 2131034215;
        public static int w_root = 2131034216;
        public static int w_row1 = 2131034217;
        public static int w_row2 = 2131034218;
        public static int w_row3 = 2131034219;
        public static int w_row4 = 2131034220;
        public static int w_updated = 2131034221;
    }
    public static final class layout {
        private layout() {}
        public static int widget_ticker = 2131165195;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }
    public static final class raw {
        private raw() {}
        public static int alarm_down = 2131296256;
        public static int alarm_up = 2131296257;
    }
    public static final class string {
        private string() {}
        public static int age_day = 2131361792;
        public static int age_hour = 2131361793;
        public static int age_min = 2131361794;
        public static int age_now = 2131361795;
        public static int alarm_at = 2131361796;
        public static int alarm_label = 2131361797;
        public static int ask = 2131361799;
        public static int avg_price = 2131361800;
        public static int background = 2131361801;
        public static int bid = 2131361802;
        public static int ch_down = 2131361810;
        public static int ch_monitor = 2131361811;
        public static int ch_silent = 2131361812;
        public static int ch_up = 2131361813;
        public static int chart_toggle = 2131361814;
        public static int close = 2131361815;
        public static int code_on_tv = 2131361818;
        public static int code_wrong = 2131361819;
        public static int coins_btn = 2131361820;
        public static int coins_pick_title = 2131361821;
        public static int crypto_sources = 2131361823;
        public static int detail = 2131361826;
        public static int done = 2131361827;
        public static int h24_suffix = 2131361832;
        public static int high24 = 2131361833;
        public static int lang_system = 2131361836;
        public static int language = 2131361837;
        public static int last_alarm = 2131361838;
        public static int live_status = 2131361839;
        public static int low24 = 2131361840;
        public static int monitor_loading = 2131361898;
        public static int movement60 = 2131361899;
        public static int news_loading = 2131361901;
        public static int news_sources = 2131361902;
        public static int news_switch = 2131361903;
        public static int no_tv_found = 2131361904;
        public static int overview = 2131361906;
        public static int pair_action = 2131361907;
        public static int pair_btn = 2131361908;
        public static int pair_phone_title = 2131361909;
        public static int pair_tv_instr = 2131361910;
        public static int pair_tv_title = 2131361911;
        public static int pair_waiting = 2131361912;
        public static int paired_status = 2131361913;
        public static int paired_with = 2131361914;
        public static int reachable = 2131361917;
        public static int refresh_note = 2131361918;
        public static int search_failed = 2131361919;
        public static int searching_tvs = 2131361920;
        public static int send_now = 2131361922;
        public static int sent_ok = 2131361923;
        public static int settings_title = 2131361924;
        public static int sound_off = 2131361925;
        public static int sound_off_click = 2131361926;
        public static int sound_on = 2131361927;
        public static int stale = 2131361928;
        public static int ticker_news = 2131361936;
        public static int ticker_world = 2131361937;
        public static int tv_search_retry = 2131361940;
        public static int tv_unreachable = 2131361941;
        public static int tvs_found = 2131361942;
        public static int unpair = 2131361943;
        public static int warmup = 2131361944;
        public static int widget_beschrijving = 2131361945;
        public static int widget_waiting = 2131361946;
        public static int world_sources = 2131361947;
        public static int world_switch = 2131361948;
    }
    public static final class style {
        private style() {}
        public static int Theme_CryptoTicker = 2131427338;
    }
    public static final class xml {
        private xml() {}
        public static int locales_config = 2131558401;
        public static int widget_info = 2131558402;
    }
}
