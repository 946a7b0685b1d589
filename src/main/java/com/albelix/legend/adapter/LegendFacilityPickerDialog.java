/*
 * Builds a pick-one dialog from a list of facilities by splitting it into parallel id and name
 * lists stored in the fragment arguments. The arguments survive recreation, so the dialog can be
 * rebuilt without the original objects. The chosen index rebuilds a LegendFacility with just those
 * two fields and passes it to the hosting details activity.
 */
package com.albelix.legend.adapter;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.albelix.legend.LegendActivityScheduleDetails;
import com.albelix.legend.modal.LegendFacility;
import com.albelix.myfitapplib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the member pick one of a slot's available facilities (e.g. a court); the pick goes to the
 * details screen that shows the dialog.
 */
public class LegendFacilityPickerDialog extends DialogFragment {

    private static final String IDS = "facilityIds";
    private static final String NAMES = "facilityNames";

    /**
     * The raw list must hold LegendFacility objects; each element is cast, and the ids and names
     * are added at the same index.
     */
    public static LegendFacilityPickerDialog newInstance(List availableFacilities) {
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (Object facility : availableFacilities) {
            ids.add(((LegendFacility) facility).getIdentifier());
            names.add(((LegendFacility) facility).getName());
        }
        Bundle args = new Bundle();
        args.putStringArrayList(IDS, ids);
        args.putStringArrayList(NAMES, names);
        LegendFacilityPickerDialog dialog = new LegendFacilityPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> ids = getArguments().getStringArrayList(IDS);
        final ArrayList<String> names = getArguments().getStringArrayList(NAMES);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.legend_pick_facility_title)
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only identifier and name are set on the facility handed back; any other
                        // fields stay at their defaults.
                        LegendFacility facility = new LegendFacility();
                        facility.identifier = ids.get(which);
                        facility.name = names.get(which);
                        ((LegendActivityScheduleDetails) getActivity()).didSelectFacility(facility);
                    }
                })
                .create();
    }
}
