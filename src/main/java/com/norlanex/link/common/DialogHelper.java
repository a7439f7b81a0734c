/*
 * Shows modal AlertDialogs on a given Activity and reports the user's choice through two small
 * callback interfaces. The confirm variants offer OK and cancel buttons, and treat the back key
 * like the cancel button by calling DialogCallback.onCancel. The alert variants offer a single
 * close button, and only showAlertDialogWithCallback reports closing, through AlertCallback. Each
 * shown dialog and each button press is logged with the title text.
 */
package com.norlanex.link.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.TextView;

import com.norlanex.link.R;

public class DialogHelper {
    /**
     * Resolves the message resource id to text and delegates to the String overload, so the
     * behavior is otherwise identical.
     */
    public static void showConfirmDialog(Activity activity, int confirmDialogTitle, int confirmDialogMessage, int okButtonLabel, int cancelButtonLabel, DialogHelper.DialogCallback callback) {
        String message = activity.getString(confirmDialogMessage);

        showConfirmDialog(activity, confirmDialogTitle, message, okButtonLabel, cancelButtonLabel, callback);
    }

    public static void showConfirmDialog(Activity activity, int confirmDialogTitle, String message, int okButtonLabel, int cancelButtonLabel, final DialogHelper.DialogCallback callback) {

        // The resolved title is used only in log lines; the builder below receives the resource id
        // itself.
        final String dialogTitle = activity.getString(confirmDialogTitle);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(confirmDialogTitle);
        builder.setMessage(message);

        builder.setPositiveButton(okButtonLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //「OK」ボタン押下
                AimingLinkLogger.info("LinkLib_Dialog", dialogTitle + ": OK(YES) button clicked!");
                // The callback runs before dismiss, and every confirm listener in this class uses
                // the same order.
                callback.onConfirm();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(cancelButtonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //「キャンセル」ボタン押下
                AimingLinkLogger.info("LinkLib_Dialog", dialogTitle + ": CANCEL(NO) button clicked!");
                callback.onCancel();
                dialog.dismiss();
            }
        });
        // The back key, or a touch outside the dialog when it is cancelable, reaches this
        // listener. A button press dismisses the dialog without firing it, so onCancel comes
        // either from the cancel button or from here, not from both.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // 戻るボタン押下
                AimingLinkLogger.info("LinkLib_Dialog", dialogTitle + ": CANCEL(NO) button clicked!");
                callback.onCancel();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

        AimingLinkLogger.info("LinkLib_Dialog", "Show confirm dialog: " + dialogTitle);
    }

    /**
     * 色付きの確認ダイアログを表示します.
     * button文字色は設定できてないので別途設定する必要があります。
     * @param activity
     * @param confirmDialogTitle
     * @param message
     * @param okButtonLabel
     * @param cancelButtonLabel
     * @param callback
     * @param color
     */
    public static void showColoredConfirmDialog(Activity activity, int confirmDialogTitle, String message, int okButtonLabel, int cancelButtonLabel, final DialogHelper.DialogCallback callback, int color) {

        // Follows the same flow as showConfirmDialog with a String message, then restyles the
        // message view after the dialog is shown.
        final String dialogTitle = activity.getString(confirmDialogTitle);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(confirmDialogTitle);
        builder.setMessage(message);

        builder.setPositiveButton(okButtonLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //「OK」ボタン押下
                AimingLinkLogger.info("LinkLib_Dialog", dialogTitle + ": OK(YES) button clicked!");
                callback.onConfirm();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(cancelButtonLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //「キャンセル」ボタン押下
                AimingLinkLogger.info("LinkLib_Dialog", dialogTitle + ": CANCEL(NO) button clicked!");
                callback.onCancel();
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // 戻るボタン押下
                AimingLinkLogger.info("LinkLib_Dialog", dialogTitle + ": CANCEL(NO) button clicked!");
                callback.onCancel();
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // The message TextView can only be looked up once show() has built the layout, so this
        // must stay after show(). Its text is set to 16 scaled pixels and centered horizontally.
        TextView textView = (TextView) dialog.findViewById(android.R.id.message);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        // Only the message text takes the color; the title and buttons keep the theme's colors.
        textView.setTextColor(color);

        AimingLinkLogger.info("LinkLib_Dialog", "Show confirm dialog: " + dialogTitle);
    }

    public static void showAlertDialog(Activity activity, final String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);

        // The close label comes from a library string resource, and this dialog has no negative
        // button.
        builder.setPositiveButton(activity.getString(R.string.linklib_errordialog_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //「閉じる」ボタン押下
                AimingLinkLogger.info("LinkLib_Dialog", title + ": OK button clicked!");
                dialog.dismiss();
            }
        });

        // The back key only logs and closes; this variant has no callback, so the caller is not
        // told when the dialog closed.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // 戻るボタン押下
                AimingLinkLogger.info("LinkLib_Dialog", title + ": CANCEL(NO) clicked!");
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        TextView textView = (TextView)dialog.findViewById(android.R.id.message);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        AimingLinkLogger.info("LinkLib_Dialog", "Show alert dialog: " + title);
    }

    public static void showAlertDialogWithCallback(Activity activity, final String title, String message, final AlertCallback callback) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(activity.getString(R.string.linklib_errordialog_close), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //「閉じる」ボタン押下
                AimingLinkLogger.info("LinkLib_Dialog", title + ": OK button clicked!");
                dialog.dismiss();
                // Here dismiss runs before onClosed, the reverse of the order in the confirm
                // dialogs. The button path and the back-key path each end in one onClosed call.
                callback.onClosed();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // 戻るボタン押下
                AimingLinkLogger.info("LinkLib_Dialog", title + ": CANCEL(NO) clicked!");
                dialog.dismiss();
                callback.onClosed();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        TextView textView = (TextView)dialog.findViewById(android.R.id.message);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        AimingLinkLogger.info("LinkLib_Dialog", "Show alert dialog: " + title);
    }


    /**
     * Receives the outcome of a confirm dialog: onConfirm for the positive button, and onCancel
     * for the negative button or the back key.
     */
    public interface DialogCallback {
        void onConfirm();

        void onCancel();
    }

    /**
     * Receives one onClosed call when a dialog from showAlertDialogWithCallback is closed by its
     * button or by the back key.
     */
    public interface AlertCallback {
        void onClosed();
    }

}
