package com.albelix.courses;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.albelix.myfitapplib.R;
import com.albelix.rpc.MFResponseError;
import com.albelix.rpc.MFRpcRequest;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;
import com.albelix.utils.FlashMessage;
import com.albelix.utils.ServerLogRequest;

import java.util.ArrayList;

/**
 * The COURSE_LIST module: the courses that CoursesRequest returns for the module, a row each
 * (name; weekday, time and trainer). No courses or a failed load shows in the flash message.
 */
public class CoursesListActivity extends BaseActivity {
    private final ArrayList<CourseItem> courses = new ArrayList<>();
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
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_list_row, parent, false);
                row.findViewById(R.id.image).setVisibility(View.GONE);
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                CourseItem course = courses.get(position);
                ((TextView) holder.itemView.findViewById(R.id.title_view)).setText(course.getName());
                ((TextView) holder.itemView.findViewById(R.id.summary_view)).setText(course.getWhen());
            }

            @Override
            public int getItemCount() {
                return courses.size();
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
                if (isActivityDestroyed()) {
                    return;
                }
                hideProgressWheel(true);
                courses.clear();
                courses.addAll(response.courses);
                adapter.notifyDataSetChanged();
                if (courses.isEmpty()) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
