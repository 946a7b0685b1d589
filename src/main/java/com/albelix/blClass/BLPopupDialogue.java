/*
 * Builds a two-button alert dialogue from four strings kept in the fragment's arguments and
 * reports the pressed button to the hosting activity. Create it with newInstance, because
 * onCreateDialog reads every text back from that Bundle, which Android restores when it recreates
 * the fragment.
 */
package com.albelix.blClass;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A question with two answers. The answer goes, with the label of the button pressed, to the
 * activity that shows the dialogue when it is a ButtonListener.
 */
public class BLPopupDialogue extends DialogFragment {

    /**
     * Implemented by the hosting activity; each method receives the label of the pressed button,
     * exactly as it was passed to newInstance.
     */
    public interface ButtonListener {
        void onClickedPositiveButton(String label);

        void onClickedNegativeButton(String label);
    }

    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE = "positive";
    private static final String NEGATIVE = "negative";

    public static BLPopupDialogue newInstance(String title, String message, String positiveLabel, String negativeLabel) {
        BLPopupDialogue dialogue = new BLPopupDialogue();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(MESSAGE, message);
        args.putString(POSITIVE, positiveLabel);
        args.putString(NEGATIVE, negativeLabel);
        dialogue.setArguments(args);
        return dialogue;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Held as finals so the click handlers below can pass the same labels back.
        final String positive = getArguments().getString(POSITIVE);
        final String negative = getArguments().getString(NEGATIVE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(TITLE))
                .setMessage(getArguments().getString(MESSAGE))
                .setPositiveButton(positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is looked up at click time, not when the dialogue is built,
                        // so the current host is used; if it is not a ButtonListener the press
                        // only closes the dialogue.
                        if (getActivity() instanceof ButtonListener) {
                            ((ButtonListener) getActivity()).onClickedPositiveButton(positive);
                        }
                    }
                })
                .setNegativeButton(negative, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (getActivity() instanceof ButtonListener) {
                            ((ButtonListener) getActivity()).onClickedNegativeButton(negative);
                        }
                    }
                })
                .create();
    }
}
