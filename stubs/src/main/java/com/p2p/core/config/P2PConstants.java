// Stand-in for the camera device SDK: its constant table. Values.LEVEL_n are ascending level
// bounds 1000 apart (LEVEL_n = n * 1000).
package com.p2p.core.config;

public class P2PConstants {
    public static class Values {
        public static final int LEVEL_1 = 1000;
        public static final int LEVEL_2 = 2000;
        public static final int LEVEL_3 = 3000;
        public static final int LEVEL_4 = 4000;
        public static final int LEVEL_5 = 5000;
        public static final int LEVEL_6 = 6000;
        public static final int LEVEL_7 = 7000;
        public static final int LEVEL_8 = 8000;
        public static final int LEVEL_9 = 9000;
        public static final int LEVEL_10 = 10000;
        public static final int LEVEL_11 = 11000;
        public static final int LEVEL_12 = 12000;
        public static final int LEVEL_13 = 13000;
        public static final int LEVEL_14 = 14000;
        public static final int LEVEL_15 = 15000;
        public static final int LEVEL_16 = 16000;
        public static final int LEVEL_17 = 17000;
        public static final int LEVEL_18 = 18000;
        public static final int LEVEL_19 = 19000;
        public static final int LEVEL_20 = 20000;
        public static final int LEVEL_21 = 21000;
        public static final int LEVEL_22 = 22000;
        public static final int LEVEL_23 = 23000;
    }
}
