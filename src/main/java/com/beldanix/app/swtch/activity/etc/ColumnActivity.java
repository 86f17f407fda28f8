/*
 * Shows a list of articles fetched from the server, two to a row, and opens an article's URL in an
 * external viewer when its cell is tapped. Each onResume calls getRecords, which asks APIManager
 * for up to 200 articles and passes along the modification time saved from the last successful
 * load. The success callback hands the returned list to setList. setList refills mList, stores the
 * first article's modification time for the next request, switches between the empty-state image
 * and the list, and tells ListAdapter to redraw. ListAdapter reads mList directly and folds it
 * into rows of two.
 */
package com.beldanix.app.swtch.activity.etc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.ArticleResponse;
import com.beldanix.app.swtch.data.net.model.ArticleResponse.Article;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.widget.GImageView;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ColumnActivity extends BaseActivity {

    private final static String TAG = ColumnActivity.class.getSimpleName();

    private ImageView imgNoData = null;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private ListAdapter adapter;

    /**
     * Backing list for ListAdapter. setList refills it in place rather than replacing it, so the
     * adapter sees the new entries through the same field.
     */
    private ArrayList<Article> mList = new ArrayList<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_column);
        setDrawerLayoutLock();
        // init must follow setContentView because it looks up views in that layout.
        init();
        listener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here refreshes the list each time the screen returns to the foreground, not only
        // when it is first created.
        getRecords();
    }

    private void getRecords() {
        APIManager.Pagination pagination = new APIManager.Pagination();
        // Only one page is fetched: at most 200 articles starting at offset 0, with no follow-up
        // requests.
        pagination.limit = 200;
        pagination.offset = 0;

        // setList writes this value after an earlier successful load, and it is sent to the server
        // with the request.
        String lastUpdatedAt = SharedPrefUtil.getString(this, "last_column_modified");

        APIManager apiManager = new APIManager(this);
        apiManager.getArticles(lastUpdatedAt, pagination, new APIManager.ApiCallback<BaseResponse<ArticleResponse>>() {
            @Override
            public void onError(final String errorCode, final String message) {
                // An error with an empty message is dropped silently, and the list already shown
                // stays as it is.
                if (!StringUtils.isEmpty(message)) {
                    ToastUtils.showShort(message);
                }
            }

            @Override
            public void onSucceed(final BaseResponse<ArticleResponse> response) {
                // The whole returned list replaces what is currently shown.
                setList(response.data.list);
            }
        });
    }

    private void setList(List<Article> list) {
        mList.clear();
        mList.addAll(list);
        // The first article's modification time is saved as date, time and an offset with a colon,
        // and getRecords sends it next time. Nothing is saved when the list is empty or the first
        // article has no time, so the earlier value is kept.
        if (list.size() > 0) {
            if (list.get(0).lastModifiedAt != null) {
                SharedPrefUtil.setString(this, "last_column_modified", list.get(0).lastModifiedAt.toString("yyyy-MM-dd'T'HH:mm:ssZZ"));
            }
        }

        // An empty result hides the list and shows the no-data image; a result with any article
        // does the reverse.
        if (mList.size() > 0) {
            imgNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            imgNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        // A full refresh is used because the row count and every pairing of articles may change.
        adapter.notifyDataSetChanged();
    }

    private void listener(){
    }

    @Override
    protected void init() {
        super.init();

        topLeftBackTitle(getString(R.string.articles));

        imgNoData = findViewById(R.id.img_no_date);

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager =  new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ListAdapter();
        recyclerView.setAdapter(adapter);
    }

    // Each row shows two articles side by side.
    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
        @Override
        public int getItemCount() {
            // Rows hold two articles, so the count rounds up: 5 articles give (5 + 1) / 2 = 3
            // rows, 4 give 2, and none give 0.
            return (mList.size() + 1) / 2;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            List<Article> list = new ArrayList<>();
            // Row p covers mList[2p] and mList[2p+1]. With 5 articles, row 2 starts at index 4,
            // adds that article and moves to 5, so the second check fails and the row holds one
            // item.
            int index = position * 2;
            if (index < mList.size()) list.add(mList.get(index++));
            if (index < mList.size()) list.add(mList.get(index));

            // The loop binds one or two slots. On a single-article row the second column is hidden,
            // so a recycled holder shows no earlier article there.
            holder.vColumns.get(1).setVisibility(list.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            // Slot i of the holder receives the i-th article of this row.
            for (int i = 0; i < list.size(); i++) {
                Article item = list.get(i);
                View vColumn = holder.vColumns.get(i);
                TextView txtTitle = holder.txtTitles.get(i);
                TextView txtDescription = holder.txtDescriptions.get(i);
                GImageView imgThumbnail = holder.imgThumbnails.get(i);
                View vNewIcon = holder.vNewIcons.get(i);

                // open original site to show details.
                final String url = item.url;
                // The listener is set again on every bind, so a recycled cell opens the URL of the
                // article it now shows.
                vColumn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        startActivity(intent);
                    }
                });

                // The title view shows the modification date as year.month.day without leading
                // zeros. A missing time clears the text, so a recycled cell keeps nothing from
                // before.
                if (item.lastModifiedAt != null) {
                    DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy.M.d");
                    txtTitle.setText(item.lastModifiedAt.toString(formatter));
                } else {
                    txtTitle.setText("");
                }

                // The article's title goes into the description view; null becomes empty text.
                if (item.title != null) {
                    txtDescription.setText(item.title);
                } else {
                    txtDescription.setText("");
                }

                // Without a thumbnail, the image is removed from the layout and its drawable
                // cleared, so a reused cell does not show the previous picture.
                if (item.thumbnail != null) {
                    imgThumbnail.setVisibility(View.VISIBLE);
                    imgThumbnail.setImageURL(item.thumbnail);
                } else {
                    imgThumbnail.setVisibility(View.GONE);
                    imgThumbnail.setImageDrawable(null);
                }

                // newFlag is a Boolean that may be null, and only an explicit true shows the new
                // marker.
                if (item.newFlag != null && item.newFlag) {
                    vNewIcon.setVisibility(View.VISIBLE);
                } else {
                    vNewIcon.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(ColumnActivity.this).inflate(R.layout.article_list_row, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Holds a row's two column cells and, in the same order, the views found inside each, so
         * index 0 is the left article and index 1 the right.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
            List<View> vColumns = new ArrayList<>();
            List<TextView> txtTitles = new ArrayList<>();
            List<TextView> txtDescriptions = new ArrayList<>();
            List<GImageView> imgThumbnails = new ArrayList<>();
            List<View> vNewIcons = new ArrayList<>();

            public ViewHolder(View convertView) {
                super(convertView);

                vColumns.add(convertView.findViewById(R.id.column1));
                vColumns.add(convertView.findViewById(R.id.column2));
                // The same ids are looked up inside each column, so every list gets two entries in
                // column order.
                for (View vCol : vColumns) {
                    txtTitles.add((TextView)vCol.findViewById(R.id.txt_title));
                    txtDescriptions.add((TextView)vCol.findViewById(R.id.txt_description));
                    imgThumbnails.add((GImageView)vCol.findViewById(R.id.img_thumbnail));
                    vNewIcons.add(vCol.findViewById(R.id.img_new_icon));
                }
            }
        }
    }
}
