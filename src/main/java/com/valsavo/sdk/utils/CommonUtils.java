/*
 * Builds an id from the current local time formatted as yyyyMMddHHmmss, so two calls in the same
 * second return the same id.
 */
package com.valsavo.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CommonUtils {
    public static String createId() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("yyyyMMddHHmmss");
        return formatter.format(c.getTime());
    }
}
