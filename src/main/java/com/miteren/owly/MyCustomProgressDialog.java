/*
 * A ProgressDialog that shows its own layout instead of the default one. ctor makes it
 * indeterminate and not cancelable, so the back key can't dismiss it and whoever shows it must
 * call dismiss.
 */
package com.miteren.owly;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

//The dialog shown while the app waits for its server: a plain spinner

public class MyCustomProgressDialog extends ProgressDialog {

    public static ProgressDialog ctor(Context context) {
        MyCustomProgressDialog dialog = new MyCustomProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        return dialog;
    }

    public MyCustomProgressDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_progress_dialog);
    }
}
