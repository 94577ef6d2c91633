package com.pelsavio.tmmssuite.consumer.main.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeaderAdapterTest {

    private static class Cards extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText("card " + position);
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }

    @Test
    public void headerComesFirstSpansTheGridAndCardChangesMoveOneDown() {
        Context context = RuntimeEnvironment.application;
        Cards cards = new Cards();
        HeaderAdapter adapter = new HeaderAdapter(cards);
        View header = new View(context);
        adapter.setHeaderView(header);

        RecyclerView recycler = new RecyclerView(context);
        GridLayoutManager grid = new GridLayoutManager(context, 2);
        recycler.setLayoutManager(grid);
        recycler.setAdapter(adapter);

        final List<Integer> changed = new ArrayList<Integer>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changed.add(positionStart);
            }
        });

        assertEquals(5, adapter.getItemCount());
        RecyclerView.ViewHolder first = adapter.onCreateViewHolder(recycler, adapter.getItemViewType(0));
        assertEquals(header, first.itemView);
        RecyclerView.ViewHolder card = adapter.onCreateViewHolder(recycler, adapter.getItemViewType(1));
        adapter.onBindViewHolder(card, 1);
        assertEquals("card 0", ((TextView) card.itemView).getText().toString());

        assertEquals(2, grid.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(1));

        cards.notifyItemChanged(2);
        assertEquals(3, (int) changed.get(0));
    }
}
