/*
 * Builds an alert dialog with a title, a message and three buttons, and shows it as soon as the
 * activity is created.
 */
package com.synenex.easyfit.lib.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.synenex.easyfit.lib.StringIds;

/**
 * Activity that shows the time dialog.
 */
public class TimeDialogActivity extends Activity {

    /**
     * Created with this activity when the fields are initialised. The same instance receives the
     * clicks of all three buttons and can tell them apart by the which argument.
     */
    private DialogInterface.OnClickListener clickListener = new TimeDialogClickListener(this);

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringIds.timeDialogTitle);
        builder.setMessage(StringIds.timeDialogMessage);
        builder.setPositiveButton(StringIds.timeDialogPositive, clickListener);
        builder.setNeutralButton(StringIds.timeDialogNeutral, clickListener);
        builder.setNegativeButton(StringIds.timeDialogNegative, clickListener);
        
        dialog =  builder.create();
        dialog.show();
    }

}
