package com.albelix.gsClass;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.albelix.gsActivity.entity.BookableItem;
import com.albelix.myfitapplib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the member choose which of an activity's bookable items to pick a slot for; the choice goes
 * to the detail screen's didSelectBookableItem.
 */
public class BookableItemPickerDialog extends DialogFragment {

    private static final String ITEMS = "items";

    public static BookableItemPickerDialog newInstance(List<BookableItem> items) {
        BookableItemPickerDialog dialog = new BookableItemPickerDialog();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ITEMS, new ArrayList<>(items));
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<BookableItem> items = getArguments().getParcelableArrayList(ITEMS);
        String[] names = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            names[i] = items.get(i).getName();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_bookable_item)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((GSActivityScheduleDetails) getActivity()).didSelectBookableItem(items.get(which));
                    }
                })
                .create();
    }
}
