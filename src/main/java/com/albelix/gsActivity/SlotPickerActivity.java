package com.albelix.gsActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.albelix.gsActivity.entity.BookableItem;
import com.albelix.gsClass.modal.GSScheduleItem;
import com.albelix.module.Module;
import com.albelix.utils.SourceInfo;

import java.util.Collections;

import org.parceler.Parcels;

/**
 * The slot picker of activities that allow a view over several days: the day strip of the
 * single-day picker spans every bookable day, and a slot of any of them can be picked. Returns
 * like SingleDaySlotPickerActivity (request code 5, the slot under GS_SLOT_PARCEL_KEY). The first
 * of several bookable items stands for them all: picked, it shows the others' slots as the
 * single-day picker does; another item picked shows its own slots only.
 */
public class SlotPickerActivity extends SingleDaySlotPickerActivity {

    public static void call(Activity act, Module module, SourceInfo sourceInfo, GSScheduleItem activity, BookableItem bookableItem) {
        Intent intent = new Intent(act, SlotPickerActivity.class);
        intent.putExtra("Module_PARCEL_KEY", Parcels.wrap(Module.class, module));
        intent.putExtra("GSScheduleItem.PARCEL_KEY", Parcels.wrap(GSScheduleItem.class, activity));
        intent.putExtra("GS_BOOKABLE_ITEM_PARCEL_KEY", bookableItem);
        intent.putExtra("SourceInfo_PARCEL_KEY", Parcels.wrap(SourceInfo.class, sourceInfo));
        act.startActivityForResult(intent, SLOT_SELECTION_RESULT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picked item must be in the extras. A null item, or an item whose id is null, fails
        // here.
        BookableItem picked = getIntent().getParcelableExtra("GS_BOOKABLE_ITEM_PARCEL_KEY");
        // activity is read only after super.onCreate.
        for (BookableItem item : activity.getBookableItems()) {
            // Matching is by id. The activity's own list is cut down in place to the picked item;
            // when no id matches, the list stays whole.
            if (item.getId().equals(picked.getId())) {
                activity.getBookableItems().retainAll(Collections.singleton(item));
                break;
            }
        }
    }
}
