/*
 * Shows an alert dialog with two buttons and reports the clicked button to a ClickCallback.
 */
package cn.norrovia.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public class DialogUtil {

    public interface ClickCallback {
        void onClick(View view);
    }

    /**
     * Shows a dialog that only its two buttons close. Each button calls its callback with itself.
     */
    public static void showDialog(Activity activity, String title, String message, String positive,
                                  final ClickCallback positiveCallback, String negative,
                                  final ClickCallback negativeCallback) {
        // One listener serves both buttons: which tells them apart, and getButton gives the Button
        // view that was pressed.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                View button = ((AlertDialog) dialog).getButton(which);
                // Any button other than the positive one, in practice the negative, goes to
                // negativeCallback, so both callbacks must be non-null.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    positiveCallback.onClick(button);
                } else {
                    negativeCallback.onClick(button);
                }
            }
        };
        // setCancelable(false) stops back presses and outside touches from closing the dialog.
        // AlertDialog dismisses itself after either button's click.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(positive, listener).setNegativeButton(negative, listener).show();
    }
}
