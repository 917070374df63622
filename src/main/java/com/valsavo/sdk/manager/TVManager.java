/*
 * Keeps one shared TVManager that reads and writes Television records through TVUtils, caches the
 * last loaded list, and remembers which television is currently chosen.
 */
package com.valsavo.sdk.manager;

import android.content.Context;

import com.valsavo.sdk.database.TVUtils;
import com.valsavo.sdk.entity.Television;

import java.util.ArrayList;
import java.util.List;

public class TVManager {

    private static TVManager instance;
    private Context context;
    private TVUtils tvUtils;
    private List<Television> tvList = new ArrayList<>();
    private Television tv;

    private TVManager(Context context) {
        this.context = context;
        tvUtils = TVUtils.newInstance(context);
    }

    /**
     * The first caller's context is kept; later calls return that same instance whatever context
     * they pass.
     */
    public static TVManager newInstance(Context context) {
        if (null == instance) {
            instance = new TVManager(context);
        }
        return instance;
    }

    /**
     * Clears and refills the one shared list, so a list returned earlier by this method or
     * getTvList changes too.
     */
    public List<Television> selectTvList() {
        tvList.clear();
        tvList.addAll(tvUtils.findAll());
        return tvList;
    }

    public List<Television> getTvList() {
        return tvList;
    }

    /**
     * Goes straight to TVUtils; tvList keeps the entry until selectTvList reloads it.
     */
    public void delete(Television tv) {
        tvUtils.delete(tv);
    }
    public void update(Television tv) {
        tvUtils.update(tv);
    }

    public Television getCurrentTv() {
        return tv;
    }

    public void setCurrentTv(Television tv) {
        this.tv = tv;
    }

    public boolean isCurrentEmpty() {
        return tv == null;
    }
}
