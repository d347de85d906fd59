/*
 * Checks whether any installed activity can handle an intent, so callers can avoid starting one
 * that nothing resolves. The action-string overload wraps the action in a bare intent and
 * delegates to the intent overload.
 */
package com.priviza.pharmacyguidecy.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentUtils {
    static boolean isIntentAvailable(Context context, String action) {
        return isIntentAvailable(context, new Intent(action));
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        // A null context gives false rather than throwing.
        if (context == null)
            return false;

        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that declare the default category, which are
        // the ones startActivity can resolve.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
