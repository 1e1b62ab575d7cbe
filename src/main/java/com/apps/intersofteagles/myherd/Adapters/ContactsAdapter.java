/*
 * Shows each contact from the list set by setContacts as one multiple-choice row and keeps the
 * checked ones in selection. getSelection hands out that live list. A row's check mark is drawn
 * from selection on every bind and again after each tap, so a recycled row never keeps another
 * contact's state.
 */
package com.apps.intersofteagles.myherd.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.intersofteagles.myherd.POJOs.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * Phone contacts with a check mark each; a tap selects or unselects a contact.
 */
public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.Holder> {
    List<Contact> contacts = new ArrayList<>();
    List<Contact> selection = new ArrayList<>();
    LayoutInflater inflater;

    public ContactsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given list itself rather than a copy, and drops the old selection, which referred
     * to the previous contacts.
     */
    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
        selection.clear();
        notifyDataSetChanged();
    }

    public List<Contact> getSelection() {
        return selection;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        final Contact contact = contacts.get(position);
        holder.text.setText(contact.getName() + "  " + contact.getPhone());
        // Membership goes by Contact.equals, so two equal contacts share one check state.
        holder.text.setChecked(selection.contains(contact));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap toggles membership and redraws only this row's mark. The listener is
                // replaced on each bind, so it always refers to the contact now shown.
                if (selection.contains(contact))
                    selection.remove(contact);
                else
                    selection.add(contact);
                holder.text.setChecked(selection.contains(contact));
            }
        });
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        CheckedTextView text;

        public Holder(View view) {
            super(view);
            text = (CheckedTextView) view.findViewById(android.R.id.text1);
        }
    }
}
