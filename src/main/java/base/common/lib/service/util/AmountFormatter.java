package base.common.lib.service.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Amounts as the server sends them: decimal strings.
 */
public class AmountFormatter {

    /**
     * The whole part of an amount: "12.9" gives 12. Empty or bad input gives 0.
     */
    public static int parse(String amount) {
        try {
            return new BigDecimal(amount.trim()).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The amount with at most two decimals and no trailing zeros: "550.0" gives "550", "537.5"
     * gives "537.5". Input that is not a number comes back as it is.
     */
    public static String format(String amount) {
        try {
            return new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP)
                    .stripTrailingZeros().toPlainString();
        } catch (Exception e) {
            return amount;
        }
    }

    public static String formatValue(double amount) {
        return format(String.valueOf(amount));
    }
}
