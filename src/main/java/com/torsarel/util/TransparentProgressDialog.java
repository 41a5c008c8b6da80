package com.torsarel.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * A spinning progress dialog on a transparent window, shown while data loads. cancel() closes it.
 */
public class TransparentProgressDialog extends ProgressDialog {

    public TransparentProgressDialog(Context context) {
        super(context);
    }

    public static TransparentProgressDialog show(Context context, CharSequence title, CharSequence message) {
        TransparentProgressDialog dialog = new TransparentProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        return dialog;
    }
}
