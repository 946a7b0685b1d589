/*
 * Builds the screen, then loads courses through CoursesRequest for the module's id. The success
 * callback rebuilds the shared rows list and notifies the adapter, which draws each row from that
 * list. rows mixes Banner, CourseItem and ShareFriends objects, and the adapter tells them apart
 * by type both when choosing a view type and when binding. A failed load shows the error with a
 * retry button that runs loadCourses again, and callbacks that arrive after the activity is
 * destroyed are dropped.
 */
package com.albelix.courses;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelix.myfitapplib.R;
import com.albelix.myfitapplib.model.ShareFriends;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.ServerLogRequest;

import java.util.ArrayList;

/**
 * The COURSE_LIST module: the courses that CoursesRequest returns for the module, a row each
 * (name; weekday, time and trainer), by weekday from Monday, each weekday's banner above its
 * courses, and the share-friends entry last (a tap opens the share sheet). An empty list or a
 * failed load shows in the flash message.
 */
public class CoursesListActivity extends BaseActivity {
    /**
     * The load callback replaces this list and the adapter reads it by position, so every change
     * must be followed by a notify call on the adapter.
     */
    private final ArrayList<Object> rows = new ArrayList<>();
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private FlashMessage flashMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setLogEventType(ServerLogRequest.EventType.MODULE_OPEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_list);
        ActionBarUtils.setActionBar(this, true);
        getActiveActionBar().setTitle(getModule().getName());

        flashMessage = (FlashMessage) findViewById(R.id.flash_message);
        RecyclerView listView = (RecyclerView) findViewById(R.id.recycler_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                // View type 1 marks banners; courses and the share entry share type 0, so their
                // holders are recycled into each other.
                return rows.get(position) instanceof Banner ? 1 : 0;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Every row uses the news row layout with its image hidden; banner holders also
                // get the contrast background and lose the summary line, and holders are only
                // reused within their view type, so that styling never reaches a course row.
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_row, parent, false);
                row.findViewById(R.id.image).setVisibility(View.GONE);
                if (viewType == 1) {
                    row.setBackgroundResource(R.color.theme_light_contrast);
                    row.findViewById(R.id.summary_view).setVisibility(View.GONE);
                }
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Object item = rows.get(position);
                TextView title = (TextView) holder.itemView.findViewById(R.id.title_view);
                TextView summary = (TextView) holder.itemView.findViewById(R.id.summary_view);
                // Cleared on each bind because a type-0 holder that last showed the share entry
                // may be reused for a course, which must not open the share sheet.
                holder.itemView.setOnClickListener(null);
                if (item instanceof Banner) {
                    title.setText(((Banner) item).getTitle());
                } else if (item instanceof CourseItem) {
                    title.setText(((CourseItem) item).getName());
                    summary.setText(((CourseItem) item).getWhen());
                } else {
                    // Any row that is neither a Banner nor a CourseItem is taken to be the share
                    // entry.
                    final ShareFriends share = (ShareFriends) item;
                    title.setText(share.getTitle());
                    summary.setText(share.getMessage());
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            share(share);
                        }
                    });
                }
            }

            @Override
            public int getItemCount() {
                return rows.size();
            }
        };
        listView.setAdapter(adapter);

        loadCourses();
    }

    private void loadCourses() {
        showProgressWheel();
        new CoursesRequest(new MFRpcRequest.Listener<CoursesRequest>() {
            @Override
            public void onSuccessResponse(MFRpcRequest request, CoursesRequest response) {
                // The reply can arrive after the screen is gone, when its views must not be
                // touched.
                if (isActivityDestroyed()) {
                    return;
                }
                hideProgressWheel(true);
                // Cleared first so a reload after a retry does not append to the old rows.
                rows.clear();
                // Banners are keyed from Monday = 0, courses count their weekday from Sunday = 0.
                for (int day = 0; day < 7; day++) {
                    if (response.banners.has(String.valueOf(day))) {
                        // A banner is added even when no course falls on its day.
                        rows.add(response.banners.opt(String.valueOf(day)));
                    }
                    for (CourseItem course : response.courses) {
                        // Day 0 matches dow 1 (Monday), day 5 matches dow 6, and day 6 matches dow
                        // 0, so Sunday courses come last; each weekday's banner, if any, precedes
                        // its courses, which keep the response's order.
                        if (course.getDow() == (day + 1) % 7) {
                            rows.add(course);
                        }
                    }
                }
                if (response.shareFriends != null) {
                    rows.add(response.shareFriends);
                }
                adapter.notifyDataSetChanged();
                // Empty only when there are no banners, no courses and no share entry; no retry
                // button is shown here.
                if (rows.isEmpty()) {
                    flashMessage.setTitleText(getString(R.string.default_error_title_no_data));
                    flashMessage.setSubTitleText(getString(R.string.default_error_description_no_data));
                    flashMessage.hideButton();
                    flashMessage.present();
                }
            }

            @Override
            public void onErrorResponse(MFRpcRequest request, MFResponseError error) {
                if (isActivityDestroyed()) {
                    return;
                }
                hideProgressWheel(true);
                flashMessage.setTitleText(error.getTitle());
                flashMessage.setSubTitleText(error.getDescription());
                flashMessage.setReTryButtonText(getString(R.string.re_try));
                // Retry hides the message and runs the whole load again, progress wheel included;
                // the old rows stay until a success clears them.
                flashMessage.setOnButtonClickListener(new FlashMessage.OnClickRefreshListener() {
                    @Override
                    public void onClicked(FlashMessage message) {
                        message.hide(true);
                        loadCourses();
                    }
                });
                flashMessage.present();
            }
        }, getModule().getId()).fire();
    }

    private void share(ShareFriends share) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // The shared text is the message alone, or the message, a space and the URL when a URL is
        // set.
        intent.putExtra(Intent.EXTRA_TEXT, share.getUrl() == null ? share.getMessage() : share.getMessage() + " " + share.getUrl());
        startActivity(Intent.createChooser(intent, getString(R.string.Share_Heading)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
