/*
 * Entry screen for links from notifications and other apps. It finds the module a link points at,
 * opens it through MFRouter and finishes itself. A link whose path names a module id loads that
 * module, from Config first or else from the server. Any other link is sent to the tag API, whose
 * answer gives the module id. With no link, or once a module is found, open starts the target
 * screens and ends this one; errors stay on screen with a retry.
 */
package com.albelix.splash;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.albelix.api.TagApiRequest;
import com.albelix.config.Config;
import com.albelix.modal.TagInfo;
import com.albelix.module.Module;
import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.MFRouter;

import java.util.ArrayList;

/**
 * Where notifications and app links land: finds the module the link points at, opens it through
 * MFRouter and finishes. A link that names a module id (as its last path segment) opens that
 * module; any other link is looked up as a tag.
 */
public class ModuleLoaderActivity extends BaseActivity {

    /**
     * Intent extra that carries a link as a string; BaseActivity reads the same key into
     * deepLinkInfo.
     */
    public static final String DEEP_LINK_PARCEL_KEY = "DEEP_LINK_PARCEL_KEY";

    private FlashMessage flashMessage;
    private String link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_loader);
        getActiveActionBar().setTitle(getString(R.string.app_name));
        flashMessage = (FlashMessage) findViewById(R.id.flash_message);

        // The extra wins over the intent's data URI; with neither, link stays null.
        link = getIntent().getStringExtra(DEEP_LINK_PARCEL_KEY);
        if (link == null && getIntent().getData() != null) {
            link = getIntent().getData().toString();
        }
        loadModule();
    }

    private void loadModule() {
        // With no link there is nothing to look up; open(null) only starts the home screen when
        // this screen is the task root.
        if (link == null) {
            open(null);
            return;
        }
        showProgressWheel();
        // MFRouter takes the module id from the link's path segments; null sends the link to the
        // tag lookup.
        String moduleId = MFRouter.getModuleIdFromPathComponent(Uri.parse(link));
        if (moduleId != null) {
            loadModule(Long.valueOf(moduleId));
        } else {
            loadTag();
        }
    }

    private void loadModule(Long moduleId) {
        // A module already known to Config opens without a network call.
        Module module = Config.getInstance().getModuleById(moduleId);
        if (module != null) {
            open(module);
            return;
        }
        new ModuleInfoRequest(new MFRpcRequest.Listener<Module>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, Module response) {
                // No destroyed check here because open makes its own.
                open(response);
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                showError(error);
            }
        }, moduleId).fire();
    }

    private void loadTag() {
        TagApiRequest request = new TagApiRequest(new MFRpcRequest.Listener<TagInfo>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, TagInfo response) {
                // The guard stops a second lookup from starting after the screen has closed.
                if (!isActivityDestroyed()) {
                    loadModule(response.getModuleId());
                }
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                showError(error);
            }
        });
        // The whole link goes to the tag API as its "url" parameter.
        request.addParam("url", link);
        request.fire();
    }

    /**
     * Opens the module, with the home screen under it when this screen began a new task; with no
     * module, only the home screen in that case.
     */
    private void open(Module module) {
        if (isActivityDestroyed()) {
            return;
        }
        ArrayList<Intent> intents;
        if (module != null) {
            // MFRouter builds the intents for the module and the link; isTaskRoot lets it put the
            // home screen underneath when this screen started a new task.
            intents = MFRouter.getActivities(this, module, new DeepLinkInfo(link), getSourceInfo(), isTaskRoot());
        } else {
            intents = new ArrayList<>();
            if (isTaskRoot()) {
                intents.add(new Intent(this, com.albelix.home.MainActivity.class));
            }
        }
        // With no module and no new task, the list is empty, and finish simply returns to the
        // screen below.
        if (!intents.isEmpty()) {
            startActivities(intents.toArray(new Intent[intents.size()]));
        }
        // Runs in every case, so this screen never stays in the back stack after routing.
        finish();
    }

    /**
     * Retry calls loadModule() again, which re-reads link from the start, tag lookup included, and
     * shows the wheel again.
     */
    private void showError(MFResponseError error) {
        if (isActivityDestroyed()) {
            return;
        }
        hideProgressWheel(true);
        flashMessage.setTitleText(error.getTitle());
        flashMessage.setSubTitleText(error.getDescription());
        flashMessage.setReTryButtonText(getString(R.string.module_loader_try_again));
        flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
            @Override
            public void onClicked(FlashMessage message) {
                flashMessage.hide(true);
                loadModule();
            }
        });
        flashMessage.present();
    }
}
