package com.valsavo.sdk.utils;

import android.os.Environment;

/*
* Define constants, such as file path
* */
public class Constants {
    /**
     * Read once when the class loads. The trailing slash lets file names be appended directly.
     */
    public static final String IMG_PATH = Environment.getExternalStorageDirectory().getPath() + "/valsavo/";
}
