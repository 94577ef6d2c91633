package com.pelsavio.uicomponent;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/** Vertical list layout; as a LinearLayoutManager it sizes a wrap_content RecyclerView to its rows. */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {
    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }
}
