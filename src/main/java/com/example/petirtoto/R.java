package com.example.petirtoto;

/**
 * Class R (resources) adalah class otomatis yang dibuat oleh Android.
 * Dia berfungsi sebagai "jembatan" antara kode Java/Kotlin Anda dengan file-file
 * di folder /res. Anda tidak boleh mengedit file ini secara manual.
 */
public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black=0x7f050021;
        public static int white=0x7f0503d0;
        public static int line_color=0x7f050071;
        public static int content_box_background=0x7f05003f;
        public static int primary_background=0x7f0503af;
        public static int primary_color=0x7f0503b0;
        public static int secondary_background=0x7f0503c2;
        public static int primary_text_color=0x7f0503b5;
        public static int result_background=0x7f0503ba;
        public static int hover_background=0x7f050070;
        public static int reverse_text_color=0x7f0503bf;
        public static int result_keluaran_color=0x7f0503bc;
        public static int result_pasaran_color=0x7f0503bd;
        public static int result_tanggal_color=0x7f0503be;
        public static int result_border=0x7f0503bb;
        public static int text_color=0x7f0503cd;
        public static int marquee_background=0x7f0502d0;
        public static int marquee_color=0x7f0502d1;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground=0x7f0800aa;
        public static int ic_launcher_background=0x7f0800a9;
        public static int favicon=0x7f08009a;
        public static int logoweb=0x7f0800b5;
    }

    public static final class id {
        private id() {}
        public static int errorTextView=0x7f0900c3;
        public static int webView=0x7f090213;
        public static int splash_logo=0x7f0901b8;
        public static int splashProgressBar=0x7f0901b7;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main=0x7f0b001c;
        public static int activity_splash=0x7f0b001d;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f0d0000;
        public static int ic_launcher_round=0x7f0d0001;
    }

    public static final class string {
        private string() {}
        public static int app_name=0x7f10001c;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_Petirtoto=0x7f110077;
        public static int Theme_Petirtoto=0x7f1102b9;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules=0x7f130000;
        public static int data_extraction_rules=0x7f130001;
        public static int network_security_config=0x7f130007;
    }
}
