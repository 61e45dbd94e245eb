package app.zallenix;

public final class R {
    private R() {}

    /** Raw audio resources. */
    public static final class raw {
        private raw() {}

        public static int cue_brisk_0 = 0x7F0B0000;
        public static int cue_brisk_1 = 0x7F0B0001;
        public static int cue_cooldown_0 = 0x7F0B0002;
        public static int cue_cooldown_1 = 0x7F0B0003;
        public static int cue_cooldown_2 = 0x7F0B0004;
        public static int cue_d100 = 0x7F0B0005;
        public static int cue_d200 = 0x7F0B0006;
        public static int cue_d300 = 0x7F0B0007;
        public static int cue_d400 = 0x7F0B0008;
        public static int cue_d500 = 0x7F0B0009;
        public static int cue_d600 = 0x7F0B000a;
        public static int cue_d700 = 0x7F0B000b;
        public static int cue_d800 = 0x7F0B000c;
        public static int cue_d900 = 0x7F0B000d;
        public static int cue_done_0 = 0x7F0B000e;
        public static int cue_done_1 = 0x7F0B000f;
        public static int cue_done_2 = 0x7F0B0010;
        public static int cue_easy_0 = 0x7F0B0011;
        public static int cue_easy_1 = 0x7F0B0012;
        public static int cue_fast_0 = 0x7F0B0013;
        public static int cue_halfway_0 = 0x7F0B0014;
        public static int cue_halfway_1 = 0x7F0B0015;
        public static int cue_hill_0 = 0x7F0B0016;
        public static int cue_k1 = 0x7F0B0017;
        public static int cue_k10 = 0x7F0B0018;
        public static int cue_k10h = 0x7F0B0019;
        public static int cue_k11 = 0x7F0B001a;
        public static int cue_k11h = 0x7F0B001b;
        public static int cue_k12 = 0x7F0B001c;
        public static int cue_k12h = 0x7F0B001d;
        public static int cue_k13 = 0x7F0B001e;
        public static int cue_k13h = 0x7F0B001f;
        public static int cue_k14 = 0x7F0B0020;
        public static int cue_k14h = 0x7F0B0021;
        public static int cue_k15 = 0x7F0B0022;
        public static int cue_k15h = 0x7F0B0023;
        public static int cue_k16 = 0x7F0B0024;
        public static int cue_k16h = 0x7F0B0025;
        public static int cue_k17 = 0x7F0B0026;
        public static int cue_k17h = 0x7F0B0027;
        public static int cue_k18 = 0x7F0B0028;
        public static int cue_k18h = 0x7F0B0029;
        public static int cue_k19 = 0x7F0B002a;
        public static int cue_k19h = 0x7F0B002b;
        public static int cue_k1h = 0x7F0B002c;
        public static int cue_k2 = 0x7F0B002d;
        public static int cue_k20 = 0x7F0B002e;
        public static int cue_k20h = 0x7F0B002f;
        public static int cue_k21 = 0x7F0B0030;
        public static int cue_k21h = 0x7F0B0031;
        public static int cue_k22 = 0x7F0B0032;
        public static int cue_k22h = 0x7F0B0033;
        public static int cue_k23 = 0x7F0B0034;
        public static int cue_k23h = 0x7F0B0035;
        public static int cue_k24 = 0x7F0B0036;
        public static int cue_k24h = 0x7F0B0037;
        public static int cue_k25 = 0x7F0B0038;
        public static int cue_k25h = 0x7F0B0039;
        public static int cue_k26 = 0x7F0B003a;
        public static int cue_k26h = 0x7F0B003b;
        public static int cue_k27 = 0x7F0B003c;
        public static int cue_k27h = 0x7F0B003d;
        public static int cue_k28 = 0x7F0B003e;
        public static int cue_k28h = 0x7F0B003f;
        public static int cue_k29 = 0x7F0B0040;
        public static int cue_k29h = 0x7F0B0041;
        public static int cue_k2h = 0x7F0B0042;
        public static int cue_k3 = 0x7F0B0043;
        public static int cue_k30 = 0x7F0B0044;
        public static int cue_k31 = 0x7F0B0045;
        public static int cue_k32 = 0x7F0B0046;
        public static int cue_k33 = 0x7F0B0047;
        public static int cue_k34 = 0x7F0B0048;
        public static int cue_k35 = 0x7F0B0049;
        public static int cue_k36 = 0x7F0B004a;
        public static int cue_k37 = 0x7F0B004b;
        public static int cue_k38 = 0x7F0B004c;
        public static int cue_k39 = 0x7F0B004d;
        public static int cue_k3h = 0x7F0B004e;
        public static int cue_k4 = 0x7F0B004f;
        public static int cue_k40 = 0x7F0B0050;
        public static int cue_k41 = 0x7F0B0051;
        public static int cue_k42 = 0x7F0B0052;
        public static int cue_k4h = 0x7F0B0053;
        public static int cue_k5 = 0x7F0B0054;
        public static int cue_k5h = 0x7F0B0055;
        public static int cue_k6 = 0x7F0B0056;
        public static int cue_k6h = 0x7F0B0057;
        public static int cue_k7 = 0x7F0B0058;
        public static int cue_k7h = 0x7F0B0059;
        public static int cue_k8 = 0x7F0B005a;
        public static int cue_k8h = 0x7F0B005b;
        public static int cue_k9 = 0x7F0B005c;
        public static int cue_k9h = 0x7F0B005d;
        public static int cue_m1 = 0x7F0B005e;
        public static int cue_m10 = 0x7F0B005f;
        public static int cue_m100 = 0x7F0B0060;
        public static int cue_m105 = 0x7F0B0061;
        public static int cue_m10h = 0x7F0B0062;
        public static int cue_m11 = 0x7F0B0063;
        public static int cue_m110 = 0x7F0B0064;
        public static int cue_m115 = 0x7F0B0065;
        public static int cue_m12 = 0x7F0B0066;
        public static int cue_m120 = 0x7F0B0067;
        public static int cue_m13 = 0x7F0B0068;
        public static int cue_m14 = 0x7F0B0069;
        public static int cue_m15 = 0x7F0B006a;
        public static int cue_m16 = 0x7F0B006b;
        public static int cue_m17 = 0x7F0B006c;
        public static int cue_m18 = 0x7F0B006d;
        public static int cue_m19 = 0x7F0B006e;
        public static int cue_m1h = 0x7F0B006f;
        public static int cue_m2 = 0x7F0B0070;
        public static int cue_m20 = 0x7F0B0071;
        public static int cue_m21 = 0x7F0B0072;
        public static int cue_m22 = 0x7F0B0073;
        public static int cue_m23 = 0x7F0B0074;
        public static int cue_m24 = 0x7F0B0075;
        public static int cue_m25 = 0x7F0B0076;
        public static int cue_m26 = 0x7F0B0077;
        public static int cue_m27 = 0x7F0B0078;
        public static int cue_m28 = 0x7F0B0079;
        public static int cue_m29 = 0x7F0B007a;
        public static int cue_m2h = 0x7F0B007b;
        public static int cue_m3 = 0x7F0B007c;
        public static int cue_m30 = 0x7F0B007d;
        public static int cue_m31 = 0x7F0B007e;
        public static int cue_m32 = 0x7F0B007f;
        public static int cue_m33 = 0x7F0B0080;
        public static int cue_m34 = 0x7F0B0081;
        public static int cue_m35 = 0x7F0B0082;
        public static int cue_m36 = 0x7F0B0083;
        public static int cue_m37 = 0x7F0B0084;
        public static int cue_m38 = 0x7F0B0085;
        public static int cue_m39 = 0x7F0B0086;
        public static int cue_m3h = 0x7F0B0087;
        public static int cue_m4 = 0x7F0B0088;
        public static int cue_m40 = 0x7F0B0089;
        public static int cue_m41 = 0x7F0B008a;
        public static int cue_m42 = 0x7F0B008b;
        public static int cue_m43 = 0x7F0B008c;
        public static int cue_m44 = 0x7F0B008d;
        public static int cue_m45 = 0x7F0B008e;
        public static int cue_m46 = 0x7F0B008f;
        public static int cue_m47 = 0x7F0B0090;
        public static int cue_m48 = 0x7F0B0091;
        public static int cue_m49 = 0x7F0B0092;
        public static int cue_m4h = 0x7F0B0093;
        public static int cue_m5 = 0x7F0B0094;
        public static int cue_m50 = 0x7F0B0095;
        public static int cue_m51 = 0x7F0B0096;
        public static int cue_m52 = 0x7F0B0097;
        public static int cue_m53 = 0x7F0B0098;
        public static int cue_m54 = 0x7F0B0099;
        public static int cue_m55 = 0x7F0B009a;
        public static int cue_m56 = 0x7F0B009b;
        public static int cue_m57 = 0x7F0B009c;
        public static int cue_m58 = 0x7F0B009d;
        public static int cue_m59 = 0x7F0B009e;
        public static int cue_m5h = 0x7F0B009f;
        public static int cue_m6 = 0x7F0B00a0;
        public static int cue_m60 = 0x7F0B00a1;
        public static int cue_m65 = 0x7F0B00a2;
        public static int cue_m6h = 0x7F0B00a3;
        public static int cue_m7 = 0x7F0B00a4;
        public static int cue_m70 = 0x7F0B00a5;
        public static int cue_m75 = 0x7F0B00a6;
        public static int cue_m7h = 0x7F0B00a7;
        public static int cue_m8 = 0x7F0B00a8;
        public static int cue_m80 = 0x7F0B00a9;
        public static int cue_m85 = 0x7F0B00aa;
        public static int cue_m8h = 0x7F0B00ab;
        public static int cue_m9 = 0x7F0B00ac;
        public static int cue_m90 = 0x7F0B00ad;
        public static int cue_m95 = 0x7F0B00ae;
        public static int cue_m9h = 0x7F0B00af;
        public static int cue_mi1 = 0x7F0B00b0;
        public static int cue_mi10 = 0x7F0B00b1;
        public static int cue_mi10h = 0x7F0B00b2;
        public static int cue_mi11 = 0x7F0B00b3;
        public static int cue_mi11h = 0x7F0B00b4;
        public static int cue_mi12 = 0x7F0B00b5;
        public static int cue_mi12h = 0x7F0B00b6;
        public static int cue_mi13 = 0x7F0B00b7;
        public static int cue_mi13h = 0x7F0B00b8;
        public static int cue_mi14 = 0x7F0B00b9;
        public static int cue_mi14h = 0x7F0B00ba;
        public static int cue_mi15 = 0x7F0B00bb;
        public static int cue_mi15h = 0x7F0B00bc;
        public static int cue_mi16 = 0x7F0B00bd;
        public static int cue_mi16h = 0x7F0B00be;
        public static int cue_mi17 = 0x7F0B00bf;
        public static int cue_mi17h = 0x7F0B00c0;
        public static int cue_mi18 = 0x7F0B00c1;
        public static int cue_mi18h = 0x7F0B00c2;
        public static int cue_mi19 = 0x7F0B00c3;
        public static int cue_mi19h = 0x7F0B00c4;
        public static int cue_mi1h = 0x7F0B00c5;
        public static int cue_mi2 = 0x7F0B00c6;
        public static int cue_mi20 = 0x7F0B00c7;
        public static int cue_mi20h = 0x7F0B00c8;
        public static int cue_mi21 = 0x7F0B00c9;
        public static int cue_mi21h = 0x7F0B00ca;
        public static int cue_mi22 = 0x7F0B00cb;
        public static int cue_mi22h = 0x7F0B00cc;
        public static int cue_mi23 = 0x7F0B00cd;
        public static int cue_mi23h = 0x7F0B00ce;
        public static int cue_mi24 = 0x7F0B00cf;
        public static int cue_mi24h = 0x7F0B00d0;
        public static int cue_mi25 = 0x7F0B00d1;
        public static int cue_mi25h = 0x7F0B00d2;
        public static int cue_mi26 = 0x7F0B00d3;
        public static int cue_mi2h = 0x7F0B00d4;
        public static int cue_mi3 = 0x7F0B00d5;
        public static int cue_mi3h = 0x7F0B00d6;
        public static int cue_mi4 = 0x7F0B00d7;
        public static int cue_mi4h = 0x7F0B00d8;
        public static int cue_mi5 = 0x7F0B00d9;
        public static int cue_mi5h = 0x7F0B00da;
        public static int cue_mi6 = 0x7F0B00db;
        public static int cue_mi6h = 0x7F0B00dc;
        public static int cue_mi7 = 0x7F0B00dd;
        public static int cue_mi7h = 0x7F0B00de;
        public static int cue_mi8 = 0x7F0B00df;
        public static int cue_mi8h = 0x7F0B00e0;
        public static int cue_mi9 = 0x7F0B00e1;
        public static int cue_mi9h = 0x7F0B00e2;
        public static int cue_next_end_0 = 0x7F0B00e3;
        public static int cue_next_end_1 = 0x7F0B00e4;
        public static int cue_next_last_0 = 0x7F0B00e5;
        public static int cue_next_last_1 = 0x7F0B00e6;
        public static int cue_next_run_0 = 0x7F0B00e7;
        public static int cue_next_run_1 = 0x7F0B00e8;
        public static int cue_next_run_2 = 0x7F0B00e9;
        public static int cue_next_walk_0 = 0x7F0B00ea;
        public static int cue_next_walk_1 = 0x7F0B00eb;
        public static int cue_next_walk_2 = 0x7F0B00ec;
        public static int cue_pip = 0x7F0B00ed;
        public static int cue_pip_long = 0x7F0B00ee;
        public static int cue_run_0 = 0x7F0B00ef;
        public static int cue_run_1 = 0x7F0B00f0;
        public static int cue_run_2 = 0x7F0B00f1;
        public static int cue_run_3 = 0x7F0B00f2;
        public static int cue_run_4 = 0x7F0B00f3;
        public static int cue_s15 = 0x7F0B00f4;
        public static int cue_s20 = 0x7F0B00f5;
        public static int cue_s30 = 0x7F0B00f6;
        public static int cue_s45 = 0x7F0B00f7;
        public static int cue_steady_0 = 0x7F0B00f8;
        public static int cue_stride_0 = 0x7F0B00f9;
        public static int cue_walk_0 = 0x7F0B00fa;
        public static int cue_walk_1 = 0x7F0B00fb;
        public static int cue_walk_2 = 0x7F0B00fc;
        public static int cue_walk_3 = 0x7F0B00fd;
        public static int cue_walk_4 = 0x7F0B00fe;
        public static int cue_warmup_0 = 0x7F0B00ff;
        public static int cue_warmup_1 = 0x7F0B0100;
        public static int cue_warmup_2 = 0x7F0B0101;
        public static int sfx_badge = 0x7F0B0102;
        public static int sfx_streak = 0x7F0B0103;
        public static int sfx_success = 0x7F0B0104;
        public static int sfx_tap = 0x7F0B0105;
    }

    /** Color resources. */
    public static final class color {
        private color() {}

        public static int ic_launcher_background = 0x7F030004;
    }

    /** Drawable resources. */
    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7F05000A;
        public static int ic_launcher_monochrome = 0x7F05000B;
    }

    /** Font resources. */
    public static final class font {
        private font() {}

        public static int archivo = 0x7F060000;
        public static int archivo_italic = 0x7F060001;
        public static int archivo_medium = 0x7F060002;
        public static int archivo_regular = 0x7F060003;
        public static int archivo_semibold = 0x7F060004;
        public static int fraunces_semibold = 0x7F060005;
        public static int fraunces_semibold_italic = 0x7F060006;
        public static int source_serif4 = 0x7F060007;
        public static int source_serif4_italic = 0x7F060008;
    }

    /** Mipmap resources. */
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7F0A0000;
        public static int ic_launcher_round = 0x7F0A0001;
    }

    /** XML resources. */
    public static final class xml {
        private xml() {}

        public static int sync_files = 0x7F0F0000;
    }

    /** Style resources. */
    public static final class style {
        private style() {}

        public static int Theme_ZalleNix = 0x7F0D000A;
    }
}
