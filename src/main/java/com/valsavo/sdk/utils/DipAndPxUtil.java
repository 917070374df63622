/*
 * Rounds dip times density by adding 0.5 before the int cast, so 10.3 dip at density 1.5 gives
 * 15.95, hence 15.
 */
package com.valsavo.sdk.utils;

import android.content.Context;

public class DipAndPxUtil {
    /**
     * Converts dip to pixels for the screen density, rounded to the nearest pixel.
     */
    public static int dipToPx(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
