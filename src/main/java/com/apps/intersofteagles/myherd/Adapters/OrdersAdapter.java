/*
 * Lists V_Order entries as order rows showing the item, status, date, quantity and cost, with a
 * status icon that depends on whether the status is "sent". setPopulator, addItem and clear change
 * the backing list without notifying RecyclerView, so callers trigger a refresh themselves after
 * using them. The helpers number and d turn numeric text into display form, falling back instead
 * of throwing when the text does not parse.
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

import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.V_Order;
import com.apps.intersofteagles.myherd.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class OrdersAdapter extends RecyclerView.Adapter<OrdersAdapter.OrderHolder> {
    List<V_Order>populator=new ArrayList<>();
    List<V_Order>selection=new ArrayList<>();
    DbHandler db;
    Context context;
    LayoutInflater inflater;
    public OrdersAdapter(Context c){
        context=c;
        db=new DbHandler(c);
        inflater=LayoutInflater.from(c);
    }

    /**
     * Keeps the caller's list object rather than copying it, so later changes the caller makes to
     * that list show up in this adapter.
     */
    public void setPopulator(List<V_Order>p){
        populator=p;
    }
    public void addItem(V_Order order){
        populator.add(order);
    }
    public void clear(){
        populator.clear();
    }
    @Override
    public void onBindViewHolder(OrdersAdapter.OrderHolder holder, int position) {
        final V_Order order=populator.get(position);
        holder.name.setText(order.getItem());
        // A null status is shown as "_" instead of the text "null".
        holder.supplier.setText("Status: "+(order.getStatus()==null?"_":order.getStatus()));

        holder.date.setText(DbHandler.displayDate(order.getDate()));
        // The quantity is grouped with thousands separators, so "1500" shows as "1,500"; text that
        // does not parse as a number is shown unchanged.
        holder.amount.setText("Quantity: "+number(order.getQuantity()+""));
        // The cost passes through d first, so an unparseable cost becomes 0.0 and shows "0";
        // "12500.7" becomes 12500.7 and then "12,501", because the pattern keeps no decimals.
        holder.cost.setText(number(d(order.getCost()+"")+""));

        // The constant is placed first so that a null status does not throw; any status other than
        // "sent", null included, gets the double-tick icon.
        if("sent".equals(order.getStatus())){
            holder.status.setImageResource(R.drawable.sent);
        }
        else{
            holder.status.setImageResource(R.drawable.double_tick);
        }
    }
    /**
     * Parses the text as a Double and formats it with grouping and no fraction digits; on
     * NumberFormatException the input string is returned as it is.
     */
    public String number(String s){
        String n=s;
        try {
            n = new DecimalFormat("#,###").format(Double.valueOf(s));
        }
        catch (NumberFormatException e){

        }
        return n;
    }
    /**
     * Returns 0 for any parse failure, so callers always get a number.
     */
    public double d(String s){
        double n=0;
        try {
            n = Double.parseDouble(s);
        }
        catch (Exception e){

        }
        return n;
    }
    @Override
    public int getItemCount() {
        return populator.size();
    }

    @Override
    public OrdersAdapter.OrderHolder onCreateViewHolder(ViewGroup p, int viewType) {

        return new OrderHolder(inflater.inflate(R.layout.order_row,p,false));
    }

    class OrderHolder extends RecyclerView.ViewHolder{
        TextView  name,amount,date,supplier,cost;
        ImageView status,iconer;
        RelativeLayout press;
        View selected;
        public OrderHolder(View iv) {
            super(iv);
            name=(TextView)iv.findViewById(R.id.item);
            amount=(TextView)iv.findViewById(R.id.amount);
            date=(TextView)iv.findViewById(R.id.date);
            supplier=(TextView)iv.findViewById(R.id.supplier);
            cost=(TextView)iv.findViewById(R.id.cost);
            status=(ImageView)iv.findViewById(R.id.status);
            press=(RelativeLayout)iv.findViewById(R.id.layout);
            selected=iv.findViewById(R.id.selected);
            iconer=(ImageView)iv.findViewById(R.id.icon);
        }
    }
}
