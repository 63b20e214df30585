/*
 * The app's dialogs: a title with a message, a list of choices or a custom view, shown as a
 * DialogFragment. Button labels are string resource ids; a positive id of 0 gives the default OK
 * button, and a neutral or negative id of 0 leaves that button out. Each button calls the matching
 * method of the ClickListener; a tap on a list item calls onPositive with the item's index.
 */
package it.evrovex.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class CustomDialog extends DialogFragment {

    public interface ClickListener {
        void onPositive(int which, View view);

        void onNegative();

        void onNeutral();
    }

    /**
     * A listener that only has to answer the positive choice.
     */
    public static abstract class SimpleClickListener implements ClickListener {
        @Override
        public void onNegative() {
        }

        @Override
        public void onNeutral() {
        }
    }

    private String title;
    private String message;
    private String[] items;
    private View customView;
    private int positive = 0;
    private int neutral = 0;
    private int negative = 0;
    private ClickListener listener;

    public CustomDialog() {

    }

    public static CustomDialog create(Context context, String title, String message, int positive, int neutral, int negative, ClickListener listener) {
        CustomDialog dialog = createDialog(title, positive, neutral, negative, listener);
        dialog.message = message;
        return dialog;
    }

    public static CustomDialog create(Context context, String title, String[] items, SimpleClickListener listener) {
        CustomDialog dialog = createDialog(title, 0, 0, 0, listener);
        dialog.items = items;
        return dialog;
    }

    public static CustomDialog createWithCustomView(Context context, String title, View view, int positive, int neutral, int negative, ClickListener listener) {
        CustomDialog dialog = createDialog(title, positive, neutral, negative, listener);
        dialog.customView = view;
        return dialog;
    }

    private static CustomDialog createDialog(String title, int positive, int neutral, int negative, ClickListener listener) {
        CustomDialog dialog = new CustomDialog();
        dialog.title = title;
        dialog.positive = positive;
        dialog.neutral = neutral;
        dialog.negative = negative;
        dialog.listener = listener;
        return dialog;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveClickListener(SimpleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        // which is a list item's index or the button pressed
        DialogInterface.OnClickListener clicks = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener == null) {
                    return;
                }
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    listener.onNeutral();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    listener.onNegative();
                } else {
                    listener.onPositive(which, customView);
                }
            }
        };

        if (items != null) {
            // A list dialog has no buttons: the tap on an item is the choice.
            builder.setItems(items, clicks);
            return builder.create();
        }

        builder.setMessage(message);
        builder.setView(customView);
        builder.setPositiveButton(positive != 0 ? positive : android.R.string.ok, clicks);
        if (neutral != 0) {
            builder.setNeutralButton(neutral, clicks);
        }
        if (negative != 0) {
            builder.setNegativeButton(negative, clicks);
        }
        return builder.create();
    }
}
