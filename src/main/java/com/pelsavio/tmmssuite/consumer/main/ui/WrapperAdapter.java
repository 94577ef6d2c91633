package com.pelsavio.tmmssuite.consumer.main.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** The header adapter under the name the report screens use. */
public class WrapperAdapter extends HeaderAdapter {
    public WrapperAdapter(RecyclerView.Adapter inner) {
        super(inner);
    }

    public void addHeader(View view) {
        setHeaderView(view);
    }
}
