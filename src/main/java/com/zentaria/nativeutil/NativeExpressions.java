package com.zentaria.nativeutil;

import com.zentaria.util.interfaces.IUnitConverter;

/**
 * Expression conversion for the native side under its other name.
 */
public final class NativeExpressions {

    private NativeExpressions() {
    }

    /** Same as ExpressionUtil.convertExpression. */
    public static String convert(final String expr, final IUnitConverter converter, final boolean[] convertUnits) {
        // Same rules as convertExpression: a null converter, or convertUnits[0] false, returns
        // expr unchanged.
        return ExpressionUtil.convertExpression(expr, converter, convertUnits);
    }
}
