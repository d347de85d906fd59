/*
 * Builds plain-text ACTION_SEND intents, one describing a pharmacy and one for sharing the app,
 * and opens each in a chooser. Both first ask IntentUtils whether any activity can receive the
 * intent, and show a short toast instead when none can. The pharmacy text needs the pharmacy's
 * locality and then that locality's city from the database helper, so the locality lookup has to
 * come first.
 */
package com.priviza.pharmacyguidecy.util;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.priviza.pharmacyguidecy.R;
import com.priviza.pharmacyguidecy.data.City;
import com.priviza.pharmacyguidecy.data.Locality;
import com.priviza.pharmacyguidecy.data.Pharmacy;
import com.priviza.pharmacyguidecy.db.DatabaseHelper;

public class SharingTools {
    public static void share(Context ctx, Pharmacy pharmacy){
        String subject = ctx.getString(R.string.Pharmacy) + " - " + pharmacy.getName();

        // The locality found here must be non-null, because its city UUID is read on the next
        // line.
        Locality locality = DatabaseHelper.getDatabaseHelper(ctx).getLocalityByUUID(pharmacy.getLocalityUUID());
        City city = DatabaseHelper.getDatabaseHelper(ctx).getCityByUUID(locality.getCityUUID());

        String address = Pharmacy.getFullAddressWithoutDetailsAsOneLine(pharmacy, locality, city);
        StringBuilder text = new StringBuilder();
        // Address details and home phone each add a line only when non-null and non-empty; the
        // business phone line is always added. For example, a pharmacy with an empty home phone
        // gives name, address, optional details, the pharmacy phone line, a blank line and the
        // footer.
        text.append(pharmacy.getName()).append("\n")
            .append(address).append("\n")
                .append(pharmacy.getAddressDetails() == null || pharmacy.getAddressDetails().length() <= 0 ? "" : pharmacy.getAddressDetails() + "\n")
                .append(ctx.getString(R.string.Pharmacy)).append(": ").append(pharmacy.getBusinessPhone()).append("\n")
                .append(pharmacy.getHomePhone() == null || pharmacy.getHomePhone().length() <= 0 ? "" : ctx.getString(R.string.Home) + ": " + pharmacy.getHomePhone() + "\n")
                .append("\n[Shared with Cyprus Pharmacy Guide for ANDROID - http://app-share.example]");

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, text.toString());
        String title = ctx.getString(R.string.Share);

        // The inner send intent is checked, not the chooser, so that the toast appears when no app
        // can take plain text.
        if(IntentUtils.isIntentAvailable(ctx, i)){
            ctx.startActivity(Intent.createChooser(i, title));
        }
        else{
            // The message is a literal, not a string resource, so it is not localised.
            Toast.makeText(ctx, "No apps available for sharing" , Toast.LENGTH_SHORT).show();
        }


    }

    public static void shareApp(Context ctx){
        String subject = ctx.getString(R.string.app_name);
        // The shared body is only the Install string resource, with no pharmacy data.
        String text = ctx.getString(R.string.Install);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT, text);
        String title = ctx.getString(R.string.Share);

        // Same availability check as in share, with the same toast fallback.
        if(IntentUtils.isIntentAvailable(ctx, i)){
            ctx.startActivity(Intent.createChooser(i, title));
        }
        else{
            Toast.makeText(ctx, "No apps available for sharing" , Toast.LENGTH_SHORT).show();
        }
    }
}
