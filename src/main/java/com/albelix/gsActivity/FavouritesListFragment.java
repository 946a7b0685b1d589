/*
 * Lists the favourites stored on the device in a RecyclerView and shows an empty-state flash
 * message when there are none. Data is reread from FavouritesDataSource when the activity is
 * created, after any activity result and whenever the fragment becomes visible to the user. After
 * each reload, and after the adapter reports a removed row, updateFlashMessage shows or hides the
 * empty state from the adapter's item count.
 */
package com.albelix.gsActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.albelix.gsActivity.adapter.FavouritesListAdapter;
import com.albelix.gsActivity.extend.ActivityBaseFragment;
import com.albelix.gsActivity.utils.FavouritesDataSource;
import com.albelix.myfitapplib.R;
import com.albelix.utils.FlashMessage;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import org.parceler.Parcels;

public class FavouritesListFragment extends ActivityBaseFragment
{
    private FlashMessage flashMessage;
    FavouritesListAdapter adapter;
    RecyclerView listView;
    boolean _areLecturesLoaded = false;


    /**
     * The module is wrapped as the base Module class under the same keys the list fragment uses.
     */
    static FavouritesListFragment newInstance(com.albelix.module.Module module, int modelHomeScreen) {
        FavouritesListFragment f = new FavouritesListFragment();
        Bundle args = new Bundle();
        args.putParcelable("Module_PARCEL_KEY", Parcels.wrap(com.albelix.module.Module.class, module));
        args.putInt("ModelHomeScreen_PARCEL_KEY", modelHomeScreen);
        f.setArguments(args);
        return f;
    }

    @Override
    public void pageDidLoad() {

    }
    @Override
    protected void userDidClickOnLoginButton() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        View rootView = inflater.inflate(R.layout.gs_favourites_bookings_list, container, false);

        setHasOptionsMenu(true);

        listView = (RecyclerView)rootView.findViewById(R.id.recycler_view);

        // The adapter starts with null data and receives its rows in onActivityCreated. It is also
        // given this fragment.
        adapter = new FavouritesListAdapter(getActivity(),null,getModule() , this);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        listView.setLayoutManager(manager);
        listView.setAdapter(adapter);
        HorizontalDividerItemDecoration itemDecoration = new HorizontalDividerItemDecoration.Builder(getActivity()).build();
        listView.addItemDecoration(itemDecoration);
        // Removing a row can empty the list, so the empty state is checked again.
        adapter.setFavouritesListAdapterListener(new FavouritesListAdapter.FavouritesListAdapterListener() {
            @Override
            public void didRemoveRow() {
                updateFlashMessage();
            }
        });

        flashMessage = (FlashMessage) rootView.findViewById(R.id.flash_message);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        FavouritesDataSource datasource=new FavouritesDataSource(getActivity());
        adapter.setData(datasource.getAll());
        updateFlashMessage();
    }

    /**
     * Reloads on every result, whatever the request or result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FavouritesDataSource datasource=new FavouritesDataSource(getActivity());
        adapter.setData(datasource.getAll());
        updateFlashMessage();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * This can be called before onCreateView, while adapter is still null. The resulting
     * NullPointerException is swallowed, and the data is then loaded in onActivityCreated instead.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(isVisibleToUser) {
            try {
                FavouritesDataSource datasource=new FavouritesDataSource(getActivity());
                adapter.setData(datasource.getAll());
                _areLecturesLoaded = true;
                updateFlashMessage();
            }
            catch (NullPointerException e){}
        }
    }

    @Override
    public com.albelix.module.Module getModule() {
        return super.getModule();
    }

    /**
     * Returns early while no view exists, since flashMessage is only looked up in onCreateView. A
     * null adapter or an empty list counts as no data.
     */
    private void updateFlashMessage() {
        if(getView() == null) {
            return;
        }
        if(adapter == null || adapter.getItemCount() == 0)
        {
            flashMessage.setTitleText(getResources().getString(R.string.gs_activity_favorites_nodata_title));
            flashMessage.setSubTitleText(getResources().getString(R.string.gs_activity_favorites_nodata_summary));
            flashMessage.setId(R.id.flash_message_view_id);
            flashMessage.present();
        }
        else
            flashMessage.hide(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        setTitle(getString(R.string.gs_tab_favourites));
    }
}
