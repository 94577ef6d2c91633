package com.pelsavio.tmmssuite.consumer.main.ui;

import android.support.v7.widget.RecyclerView;

/** The header adapter under the name the report detail screens use. */
public class HeaderWrapperAdapter extends HeaderAdapter {
    public HeaderWrapperAdapter(RecyclerView.Adapter inner) {
        super(inner);
    }
}
