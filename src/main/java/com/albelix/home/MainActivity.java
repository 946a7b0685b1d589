package com.albelix.home;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelix.config.Club;
import com.albelix.config.Config;
import com.albelix.module.Module;
import com.albelix.myfitapplib.R;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.MFRouter;
import com.albelix.utils.PendingTasksManager;
import com.albelix.utils.UserConsent;

import java.util.ArrayList;

/**
 * The home screen: the active club's modules, one row each; a tap opens the module.
 */
public class MainActivity extends BaseActivity {

    /**
     * Filled once in onCreate. Both the adapter and the tap handler index into it, so its order is
     * the row order.
     */
    private final ArrayList<Module> modules = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // With no active club, or one with an empty name, the title falls back to the app name.
        Club club = Config.getInstance().getActiveClub();
        getActiveActionBar().setTitle(club != null && !TextUtils.isEmpty(club.getName())
                ? club.getName() : getString(R.string.app_name));

        // Modules of another club are left out; a module that names no club belongs to all.
        int clubId = Config.getInstance().getDefaultClubId();
        for (Module module : Config.getInstance().getModules()) {
            // The null test comes first, so the club comparison is reached only when the module
            // names a club.
            if (module.clubId == null || module.clubId == clubId) {
                modules.add(module);
            }
        }

        RecyclerView moduleList = (RecyclerView) findViewById(R.id.module_list);
        moduleList.setLayoutManager(new LinearLayoutManager(this));
        moduleList.setAdapter(new ModuleAdapter());
    }

    /**
     * Each return to the home screen retries in the background what the splash chain left undone
     * (the user, a pending login, a GS login) and a consent the server has not taken yet.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first after onCreate.
        PendingTasksManager.getInstance().run(this);
        // The consent is sent again on each resume for as long as it stays marked dirty.
        if (Config.getInstance().isUserConsentDirty()) {
            new UserConsent(null).fire();
        }
    }

    private class ModuleAdapter extends RecyclerView.Adapter<ModuleViewHolder> {

        @Override
        public ModuleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is not attached here because the RecyclerView attaches it itself.
            return new ModuleViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_module_row, parent, false));
        }

        @Override
        public void onBindViewHolder(ModuleViewHolder holder, int position) {
            holder.name.setText(modules.get(position).getName());
        }

        @Override
        public int getItemCount() {
            return modules.size();
        }
    }

    private class ModuleViewHolder extends RecyclerView.ViewHolder {

        final TextView name;

        ModuleViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.module_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is NO_POSITION while the row is being removed or the list is
                    // relaid out. A tap at that moment is dropped instead of opening the wrong
                    // module.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        MFRouter.open(MainActivity.this, modules.get(position), getSourceInfo());
                    }
                }
            });
        }
    }
}
