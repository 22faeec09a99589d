/*
 * Formats money to two decimals, rounding half up (2.345 becomes 2.35, null becomes 0.00), and
 * formats quantities by unit.
 */
package com.midevex.pos;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class Money {
    public static final BigDecimal HUNDRED=new BigDecimal("100");
    private Money(){}
    public static BigDecimal value(BigDecimal value){return (value==null?BigDecimal.ZERO:value).setScale(2,RoundingMode.HALF_UP);}
    public static String api(BigDecimal value){return value(value).toPlainString();}
    /**
     * Grams print with no decimals and other units with three; UNNECESSARY throws
     * ArithmeticException when a digit would be lost, for example 1.5 g.
     */
    public static String quantity(BigDecimal value,String unit){int scale="g".equalsIgnoreCase(unit)?0:3; return (value==null?BigDecimal.ZERO:value).setScale(scale,RoundingMode.UNNECESSARY).toPlainString();}
}
