/*
 * Fills a RecyclerView with twenty blank Stock items that are created in the constructor, using
 * the catalog row layout. Binding sets no data, so each row shows whatever the inflated layout
 * holds by default. The holder looks up the row's views once per layout.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.POJOs.Stock;
import com.apps.intersofteagles.myherd.R;

import java.util.ArrayList;
import java.util.List;

public class DeductionsAdapter extends RecyclerView.Adapter<DeductionsAdapter.StockHolder> {
    List<Stock> populator = new ArrayList<>();
    LayoutInflater inflater;
    Context context;
    List<Stock> selection = new ArrayList<>();

    public DeductionsAdapter(Context context) {
        this.context = context;


        inflater = LayoutInflater.from(context);
        // The item count is fixed at twenty new Stock objects. Nothing in the adapter adds or
        // removes items afterwards.
        for (int i = 0; i < 20; i++)
        populator.add(new Stock());
        // Runs before the adapter is attached to any RecyclerView.
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        return populator.size();
    }

    @Override
    public StockHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new StockHolder(inflater.inflate(R.layout.row_catalog, parent, false));    }

    /**
     * Nothing is bound, so every row shows the layout's default text and images.
     */
    @Override
    public void onBindViewHolder(StockHolder holder, int position) {

    }

    class StockHolder extends RecyclerView.ViewHolder {
        TextView letter, name, stock;
        ImageView icon, iconer;
        RelativeLayout press;
        View selected;

        public StockHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            stock = (TextView) itemView.findViewById(R.id.stock);
            letter = (TextView) itemView.findViewById(R.id.letter);
            press = (RelativeLayout) itemView.findViewById(R.id.press);
            icon = (ImageView) itemView.findViewById(R.id.status);
            selected = itemView.findViewById(R.id.selected);
            iconer = (ImageView) itemView.findViewById(R.id.icon);

        }
    }
}
