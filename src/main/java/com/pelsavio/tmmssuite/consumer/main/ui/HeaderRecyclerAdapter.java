package com.pelsavio.tmmssuite.consumer.main.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** The header adapter under the name the web threat report uses. */
public class HeaderRecyclerAdapter extends HeaderAdapter {
    public HeaderRecyclerAdapter(RecyclerView.Adapter inner) {
        super(inner);
    }

    public void addHeaderView(View view) {
        setHeaderView(view);
    }
}
