package com.albelix.legend;

import android.support.v4.app.Fragment;

import com.albelix.module.Module;

import org.parceler.Parcels;

/**
 * Base of the Legend fragments: the module comes from the "Module_PARCEL_KEY" argument.
 */
public class LegendBaseFragment extends Fragment {

    private Module module;

    /**
     * The module is unwrapped once and then cached; while there are no arguments it stays null and
     * is tried again on the next call.
     */
    public Module getModule() {
        if (module == null && getArguments() != null) {
            module = Parcels.unwrap(getArguments().getParcelable("Module_PARCEL_KEY"));
        }
        return module;
    }
}
