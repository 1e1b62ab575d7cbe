/*
 * Shows a vendor's contact details, rebuilt from the fragment arguments by Vendor.fromBundle.
 * Buttons hand those details to other apps: the phone dialer, an email app chosen through a
 * chooser, and a browser. Each launch is wrapped so that failing to start an activity shows a
 * toast instead of throwing out of the click handler.
 */
package com.apps.intersofteagles.myherd.Fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.apps.intersofteagles.myherd.DB.DbHandler;
import com.apps.intersofteagles.myherd.POJOs.Vendor;
import com.apps.intersofteagles.myherd.R;

public class CompanyContacts extends Fragment {
    Vendor company;
    DbHandler db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        db = new DbHandler(getActivity());
        company = Vendor.fromBundle(getArguments());
        View view = inflater.inflate(R.layout.fragment_company_contacts, container, false);

        ((TextView) view.findViewById(R.id.email)).setText(company.getEmail());
        ((TextView) view.findViewById(R.id.tel)).setText(company.getTel());
        ((TextView) view.findViewById(R.id.website)).setText(company.getWebsite());
        ((TextView) view.findViewById(R.id.location)).setText(company.getLocation());
        ((TextView) view.findViewById(R.id.name)).setText(company.getCompany_name().toUpperCase());
        ((TextView) view.findViewById(R.id.c_person)).setText(company.getContact_person());
        ((ImageButton) view.findViewById(R.id.call)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call(company.getTel());
            }
        });

        ((ImageButton) view.findViewById(R.id.email_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail(company.getEmail());
            }
        });

        ((ImageButton) view.findViewById(R.id.website_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no app can handle the parsed website URI, startActivity throws and the toast
                // is shown.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(company.getWebsite()));
                try {
                    startActivity(browserIntent);
                } catch (Exception ex) {
                    Toast.makeText(getActivity(), "Unable open website", Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call; any
     * error shows the exception message in a toast.
     */
    public void call(String phone) {
        try {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The address goes into EXTRA_EMAIL as a one-element array, the form that extra takes, and the
     * body is a few blank lines followed by a signature with the app name.
     */
    public void sendEmail(String email) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        sendIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n\n sent by " + getResources().getString(R.string.app_name));
        // This second setType replaces text/plain, so the intent goes out as message/rfc822, a
        // type mostly handled by email apps.
        sendIntent.setType("message/rfc822");
        try {
            // The chooser lets the user pick an app on each send, and a failure to start it shows
            // a toast.
            startActivity(Intent.createChooser(sendIntent, "Send using..."));
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Unable to send email", Toast.LENGTH_LONG).show();
        }
    }
}
