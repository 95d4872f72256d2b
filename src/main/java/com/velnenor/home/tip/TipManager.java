package com.velnenor.home.tip;

import android.util.SparseArray;

import com.velnenor.home.data.TipItem;

/**
 * The tip manager will handle content delivered by tips in one central place.
 */
public final class TipManager {

    /**
     * Created when the class loads. The shared tip map has no synchronization.
     */
    private final static TipManager sInstance = new TipManager();

    public final SparseArray<TipItem> mTipItems = new SparseArray<TipItem>();


    private TipManager() {
    }

    public static TipManager getInstance() {
        return sInstance;
    }


}
