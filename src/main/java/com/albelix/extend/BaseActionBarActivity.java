/*
 * Base activity that sets up the support action bar the first time it is needed and gives
 * subclasses helpers for it: updateActionBar shows the up arrow with an empty title, and two
 * methods reach the navigation spinner in the current layout.
 */
package com.albelix.extend;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.albelix.module.Module;
import com.albelix.myfitapplib.R;
import com.albelix.utils.ActionBarUtils;

public class BaseActionBarActivity extends AppCompatActivity {
    protected Module module;
    private ActionBar actionBar = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void updateActionBar() {
        getActiveActionBar().setDisplayHomeAsUpEnabled(true);
        getActiveActionBar().setTitle("");
    }

    /**
     * The first call runs ActionBarUtils.setActionBar and caches getSupportActionBar; later calls
     * return the cache, so the setup runs only once.
     */
    protected ActionBar getActiveActionBar() {
        if (actionBar == null) {
            ActionBarUtils.setActionBar(this, false);
            actionBar = getSupportActionBar();
        }
        return actionBar;
    }

    public Spinner getActionBarSpinner() {
        return (Spinner) findViewById(R.id.spinner_nav);
    }

    /**
     * The current layout must contain both the spinner and its wrapper, since both are looked up
     * and changed together.
     */
    public void setActionBarSpinnerVisibility(int visibility) {
        ((Spinner) findViewById(R.id.spinner_nav)).setVisibility(visibility);
        ((RelativeLayout) findViewById(R.id.spinner_wrapper)).setVisibility(visibility);
    }



}
