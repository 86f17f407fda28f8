/*
 * Shows one baby's growth records as a scrolling list, fetched from the server in pages of 200 and
 * optionally limited to a single day. init sets up the RecyclerView and adapter and sends the
 * first request. listener then adds the scroll listener that asks for the next page. Every
 * response goes through addList, which either replaces or extends mList, the list the adapter
 * reads. lastNum, mDayDate and isLoading are shared by the date picker, the scroll listener and
 * the result handler, which reset or advance them before calling sendListOfBabyGrow; tapping a row
 * opens GrowthListDetailActivity, and closing it reloads the list from the start.
 */
package com.beldanix.app.swtch.activity.growth;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.GrowthListResponse;
import com.beldanix.app.swtch.data.net.model.GrowthRecordResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.format.DateTimeFormat;

public class GrowthListActivity extends BaseActivity implements
        View.OnClickListener {

    private static final String TAG = GrowthListActivity.class.getSimpleName();

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private Button btnTopDate = null;
    private Button btnGraph;
    private ImageView imgNoData = null;
    /**
     * Rows on screen, in the order the server returned them; the adapter reads this list directly,
     * so addList follows every change with notifyDataSetChanged.
     */
    private ArrayList<GrowthRecordResponse> mList;
    /**
     * Count of rows loaded so far, sent as the offset of the next request; zero means the next
     * response starts a new list.
     */
    private int lastNum = 0;
    /**
     * 1 while the last page came back full, so another page may exist; 0 otherwise.
     */
    private int isNextPage = 0;
    private int mPage = 1;
    /**
     * nowYear, nowMonth and nowDay hold the picker's starting date, with nowMonth counted from 1,
     * unlike Calendar and DatePicker.
     */
    private int nowYear = 0;
    private int nowMonth = 0;
    private int nowDay = 0;
    /**
     * Chosen day as "yyyy.MM.dd"; empty means no day filter.
     */
    private String mDayDate = "";
    private ListAdapter adapter;
    private boolean weightTypeKG = true;

    private int  totalItemCount;
    private int  lastVisibleItem;
    /**
     * Overwritten on each scroll with the number of visible rows minus one.
     */
    private int  visibleThreshold=3;
    /**
     * Set when the scroll listener reaches the end, and cleared only by addList.
     */
    private boolean  isLoading=false;

    /**
     * mList is created here, so the adapter and addList never see it as null.
     */
    public GrowthListActivity() {
        mList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_growth_list);
        setDrawerLayoutLock();
        // init must run before listener, because the scroll listener reads the layout manager that
        // init installs.
        init();
        listener();
    }

    /**
     * A page from offset 0 replaces the rows on screen; a later page is added after them.
     */
    private void addList(ArrayList<GrowthRecordResponse> dataList) {
        if(lastNum == 0)
            mList.clear();
        mList.addAll(dataList);

        // A full page (the limit of 200) means more rows may follow.
        isNextPage = dataList.size() >= 200 ? 1 : 0;
        // After a short page isLoading stays true, so reaching the end again sends no request.
        if(isNextPage > 0) {
            isLoading=false;
        }

        // lastNum becomes the number of rows loaded, the offset of the next page.
        lastNum = mList.size();

        // For example, a first page with no rows leaves mList empty, which shows the no-data image
        // and hides the list.
        imgNoData.setVisibility(mList.size() > 0 ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(mList.size() > 0 ? View.VISIBLE : View.GONE);

        adapter.notifyDataSetChanged();
    }

    /**
     * Opens a picker starting at the stored day; choosing a day shows that day's records from the
     * first row.
     */
    private void datePicker() {
        new DatePickerDialog(GrowthListActivity.this.getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view,
                                  int year, int monthOfYear, int dayOfMonth) {

                nowYear = year;
                // monthOfYear 2 becomes nowMonth 3, and the dialog's constructor later subtracts
                // one to get back to 2.
                nowMonth = monthOfYear+1;
                nowDay = dayOfMonth;

                // Single digits get a leading zero, so month 3 and day 7 give "03" and "07" and
                // the stored date always has two-digit month and day.
                String yearText = year > 9 ? year + "" : "0" + year;
                String monthText = nowMonth > 9 ? "" + nowMonth : "0" + nowMonth;
                String dayText = dayOfMonth > 9 ? dayOfMonth + "" : "0" + dayOfMonth;

                mDayDate = String.format("%s.%s.%s", yearText, monthText, dayText);

                // Offset zero makes addList clear the old rows instead of appending to them.
                lastNum = 0;

                sendListOfBabyGrow(lastNum, "2", mDayDate);
            }
        }, nowYear, nowMonth - 1, nowDay).show();
    }

    private void listener() {
        btnGraph.setOnClickListener(this);

        // The manager is read once here, so it must be the LinearLayoutManager set in init.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener () {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                visibleThreshold = linearLayoutManager.findLastVisibleItemPosition() - linearLayoutManager.findFirstVisibleItemPosition();


                // Example: with 200 rows and rows 190 to 199 visible, the threshold is 9, 200 <=
                // 208 holds, the first visible row is 190 rather than 0, and 199 equals 200 - 1,
                // so the next page is requested at offset 200. Because the first row must have
                // scrolled off, a list that fits on one screen never pages.
                if (!isLoading
                    && totalItemCount <= (lastVisibleItem + visibleThreshold)
                    && linearLayoutManager.findFirstVisibleItemPosition() != 0
                    && (totalItemCount-1) == lastVisibleItem)
                {
                    if(isNextPage > 0) {
                        mPage++;
                        sendListOfBabyGrow(lastNum, "2", mDayDate);
                    }

                    // This is set even when no page is left, so later scrolls to the end send
                    // nothing until addList clears it.
                    isLoading = true;

                }
            }
        });
    }


    /**
     * Requests up to 200 growth records for the current baby, taking the offset and date from the
     * lastNum and mDayDate fields. Without a current baby nothing is sent and the screen stays as
     * it is.
     */
    private void sendListOfBabyGrow(int offset, final String tab, String param) {
        APIManager.Pagination pagination = new APIManager.Pagination();
        pagination.limit = 200;
        pagination.offset = lastNum;
        // "yyyy.MM.dd" becomes "yyyy-MM-dd"; an empty mDayDate stays empty.
        pagination.date = mDayDate.replace(".", "-");

        APIManager manager = new APIManager(this);
        SharedPrefUtil.BabyInfo babyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
        if (null == babyInfo) {
            return;
        }
        manager.getGrowthRecords(babyInfo.babyId, pagination,
                new APIManager.ApiCallback<BaseResponse<GrowthListResponse>>() {
                    @Override
                    public void onError(String errorKey, String errorMessage) {
                        // On an error only the message, if any, is shown; mList, lastNum and
                        // isLoading keep their values.
                        if (!StringUtils.isEmpty(errorMessage)) ToastUtils.showShort(errorMessage);
                    }

                    @Override
                    public void onSucceed(BaseResponse<GrowthListResponse> response) {
                        // A response without data shows the no-data image but leaves mList and
                        // lastNum unchanged.
                        if (null == response.data) {
                            imgNoData.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            addList(response.data.list);
                        }
                    }
                });
    }

    @Override
    protected void init() {
        super.init();

        topLeftBackTitle(getString(R.string.growth_history_title));
        btnGraph = findViewById(R.id.btn_graph);
        imgNoData = findViewById(R.id.img_no_date);
        recyclerView = findViewById(R.id.recycler_view);

        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ListAdapter();
        recyclerView.setAdapter(adapter);

        // Today's date is the picker's start until a day is chosen.
        Calendar rightNow = java.util.Calendar.getInstance();
        nowYear = rightNow.get(Calendar.YEAR);
        nowMonth = rightNow.get(Calendar.MONTH)+1;
        nowDay = rightNow.get(Calendar.DAY_OF_MONTH);

        SharedPrefUtil.UserInfo userInfo = SharedPrefUtil.getUserInfo(getContext());
        weightTypeKG = Types.WeightUnit.UNIT_KG.equals(userInfo.weightUnit);

        // First load: offset 0 and no day filter.
        sendListOfBabyGrow(lastNum, "2", mDayDate);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1000 pairs with GrowthListDetailActivity, whose finish always returns 1000, so
        // closing the detail screen reloads from the first row and drops the day filter.
        if ( requestCode == 1000
                && resultCode == 1000) {
            lastNum = 0;
            mDayDate = "";
            sendListOfBabyGrow(lastNum, "2", mDayDate);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_graph:
                moveActivity(GrowthViewActivity.class);
                break;
            // Both date ids open the same picker.
            case R.id.btn_top_date:
            case R.id.btn_calendar:
                datePicker();
                break;
            default:
                break;
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(GrowthListActivity.this).inflate(
                    R.layout.growth_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // position indexes mList directly, since getItemCount returns its size.
            final GrowthRecordResponse record = mList.get(position);

            // 기록 일자
            holder.txDate.setText(record.datetime.toString(DateTimeFormat.forPattern("yyyy.MM.dd HH:mm")));

            // Height
            if (record.heightUnit == null) {
                holder.txHeight.setText("");
            } else {
                // A unit equal to the UNIT_CM id uses height_2; any other non-null unit uses
                // height_3.
                if (record.heightUnit.equals(Types.HeightUnit.UNIT_CM.id)) {
                    holder.txHeight.setText(String.format(
                            getString(R.string.height_2),
                            String.valueOf(record.height)));
                } else {
                    holder.txHeight.setText(String.format(
                            getString(R.string.height_3),
                            String.valueOf(record.height)));
                }
            }

            // Weight
            if (record.weightUnit == null) {
                holder.txWeight.setText("");
            } else {
                // A unit equal to the UNIT_KG id uses weight_2; any other non-null unit uses
                // weight_3.
                if (record.weightUnit.equals(Types.WeightUnit.UNIT_KG.id)) {
                    holder.txWeight.setText(String.format(
                            getString(R.string.weight_2),
                            String.valueOf(record.weight)));
                } else{
                    holder.txWeight.setText(String.format(
                            getString(R.string.weight_3),
                            String.valueOf(record.weight)));
                }
            }

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    // The id travels inside a nested bundle under "bundle_key", which
                    // GrowthListDetailActivity.getData unpacks. Request code 1000 is the one
                    // onActivityResult checks.
                    bundle.putString("bundle_record_id_key", record.id);
                    Intent i = new Intent(getContext(), GrowthListDetailActivity.class);
                    i.putExtra("bundle_key", bundle);
                    startActivityForResult(i, 1000);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            FrameLayout itemLayout;
            TextView txDate;
            TextView txWeight;
            TextView txHeight;

            public ViewHolder(View itemView) {
                super(itemView);
                itemLayout = (FrameLayout) itemView
                        .findViewById(R.id.item_layout);
                txDate = itemView.findViewById(R.id.tx_date);
                txWeight = itemView.findViewById(R.id.tx_weight);
                txHeight = itemView.findViewById(R.id.tx_height);

            }
        }
    }
}
