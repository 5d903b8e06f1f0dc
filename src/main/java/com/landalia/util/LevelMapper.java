/*
 * Maps a value to the level constant whose 1000-wide band contains it.
 */
package com.landalia.util;

import com.p2p.core.config.P2PConstants;

public class LevelMapper {

    // 返回value所在区间[上限-1000, 上限)的上限，不在任何区间时返回-1
    public static int snapToLevel(int value) {

        // Bands are tested in order from LEVEL_1 to LEVEL_23 and the first match wins, so if bands
        // overlap, the lower-numbered level is chosen. A value equal to LEVEL_k lies outside its
        // own band. LEVEL_k - 1000 maps to LEVEL_k, but LEVEL_k - 1001 does not.
        return value < P2PConstants.Values.LEVEL_1 && value >= P2PConstants.Values.LEVEL_1 - 1000 ? P2PConstants.Values.LEVEL_1 :
                value < P2PConstants.Values.LEVEL_2 && value >= P2PConstants.Values.LEVEL_2 - 1000 ? P2PConstants.Values.LEVEL_2 :
                        value < P2PConstants.Values.LEVEL_3 && value >= P2PConstants.Values.LEVEL_3 - 1000 ? P2PConstants.Values.LEVEL_3 :
                                value < P2PConstants.Values.LEVEL_4 && value >= P2PConstants.Values.LEVEL_4 - 1000 ? P2PConstants.Values.LEVEL_4 :
                value < P2PConstants.Values.LEVEL_5 && value >= P2PConstants.Values.LEVEL_5 - 1000 ? P2PConstants.Values.LEVEL_5 :
				value < P2PConstants.Values.LEVEL_6 && value >= P2PConstants.Values.LEVEL_6 - 1000 ? P2PConstants.Values.LEVEL_6 :
				value < P2PConstants.Values.LEVEL_7 && value >= P2PConstants.Values.LEVEL_7 - 1000 ? P2PConstants.Values.LEVEL_7 :
				value < P2PConstants.Values.LEVEL_8 && value >= P2PConstants.Values.LEVEL_8 - 1000 ? P2PConstants.Values.LEVEL_8 :
				value < P2PConstants.Values.LEVEL_9 && value >= P2PConstants.Values.LEVEL_9 - 1000 ? P2PConstants.Values.LEVEL_9 :
				value < P2PConstants.Values.LEVEL_10 && value >= P2PConstants.Values.LEVEL_10 - 1000 ? P2PConstants.Values.LEVEL_10 :
				value < P2PConstants.Values.LEVEL_11 && value >= P2PConstants.Values.LEVEL_11 - 1000 ? P2PConstants.Values.LEVEL_11 :
				value < P2PConstants.Values.LEVEL_12 && value >= P2PConstants.Values.LEVEL_12 - 1000 ? P2PConstants.Values.LEVEL_12 :
				value < P2PConstants.Values.LEVEL_13 && value >= P2PConstants.Values.LEVEL_13 - 1000 ? P2PConstants.Values.LEVEL_13 :
				value < P2PConstants.Values.LEVEL_14 && value >= P2PConstants.Values.LEVEL_14 - 1000 ? P2PConstants.Values.LEVEL_14 :
				value < P2PConstants.Values.LEVEL_15 && value >= P2PConstants.Values.LEVEL_15 - 1000 ? P2PConstants.Values.LEVEL_15 :
				value < P2PConstants.Values.LEVEL_16 && value >= P2PConstants.Values.LEVEL_16 - 1000 ? P2PConstants.Values.LEVEL_16 :
				value < P2PConstants.Values.LEVEL_17 && value >= P2PConstants.Values.LEVEL_17 - 1000 ? P2PConstants.Values.LEVEL_17 :
                value < P2PConstants.Values.LEVEL_18 && value >= P2PConstants.Values.LEVEL_18 - 1000 ? P2PConstants.Values.LEVEL_18 :
                value < P2PConstants.Values.LEVEL_19 && value >= P2PConstants.Values.LEVEL_19 - 1000 ? P2PConstants.Values.LEVEL_19 :
                value < P2PConstants.Values.LEVEL_20 && value >= P2PConstants.Values.LEVEL_20 - 1000 ? P2PConstants.Values.LEVEL_20 :
                value < P2PConstants.Values.LEVEL_21 && value >= P2PConstants.Values.LEVEL_21 - 1000 ? P2PConstants.Values.LEVEL_21 :
                value < P2PConstants.Values.LEVEL_22 && value >= P2PConstants.Values.LEVEL_22 - 1000 ? P2PConstants.Values.LEVEL_22 :
                value < P2PConstants.Values.LEVEL_23 && value >= P2PConstants.Values.LEVEL_23 - 1000 ? P2PConstants.Values.LEVEL_23 :
                        -1;
    }

}
