/*
 * Millisecond-to-second conversion for subclasses, rounding toward positive infinity, e.g. 1001 ms
 * becomes 2 seconds.
 */
package com.dalvomex.sdk;

import java.math.BigDecimal;

public abstract class TimeHelper {

    protected long toSeconds(long timeInMillis) {
        // 借助BigDecimal 进行除法运算
        return new BigDecimal(timeInMillis).divide(new BigDecimal(1000.0D), BigDecimal.ROUND_CEILING).longValue();
    }
    
    protected long currentSeconds() {
        return toSeconds(System.currentTimeMillis());
    }
}
