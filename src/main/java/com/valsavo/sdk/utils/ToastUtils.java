/*
 * Shows a short toast from any thread, running it at once on the main thread and otherwise posting
 * it to the main looper, so a background caller returns before the toast appears.
 */
package com.valsavo.sdk.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {
    /**
     * Shows text as a short toast. Callable from any thread: off the main thread the toast is
     * handed to the main looper.
     */
    public static void makeText(final String text, final Context context) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        };
        // A thread with no looper gets null here and takes the post branch.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
