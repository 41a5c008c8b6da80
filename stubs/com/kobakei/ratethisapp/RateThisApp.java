// Stand-in for the RateThisApp rating dialog library (own code).
package com.kobakei.ratethisapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public final class RateThisApp {

    private static Config config;

    private RateThisApp() {
    }

    public static void init(Config config) {
        RateThisApp.config = config;
    }

    public static class Config {
        int titleId;
        int messageId;

        public void setTitle(int stringId) {
            titleId = stringId;
        }

        public void setMessage(int stringId) {
            messageId = stringId;
        }
    }

    // Rate opens this package's store page; the other two buttons only close the dialog.
    public static void showRateDialog(final Context context) {
        // The library's "No, thanks" also saves an opt-out so the dialog is not offered again;
        // this stub saves nothing, so the dialog can be shown again.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(config.titleId))
                .setMessage(context.getString(config.messageId))
                .setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String id = context.getPackageName();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
                        }
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks", null)
                .show();
    }
}
