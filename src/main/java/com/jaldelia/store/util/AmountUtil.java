/*
 * Rounds money values to two decimals, half up, and turns them into plain text without trailing
 * zeros or exponent notation.
 */
package com.jaldelia.store.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class AmountUtil {
    private AmountUtil() {
    }

    /**
     * 保留两位小数（四舍五入）。
     */
    public static double round(double value) {
        // BigDecimal.valueOf starts from the double's shortest decimal string, so 2.675 rounds up
        // to 2.68 rather than down from its binary value.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 四舍五入后的纯文本，不带多余的零：50 -> "50"，2.5 -> "2.5"。
     */
    public static String format(double value) {
        return BigDecimal.valueOf(round(value)).stripTrailingZeros().toPlainString();
    }
}
