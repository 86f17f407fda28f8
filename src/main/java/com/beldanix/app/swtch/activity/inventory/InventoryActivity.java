/*
 * Shows the pumping records with status STORED as a paged list, filtered by a tab (all, freezer or
 * fridge). Each row shows its amount, storage place, time since pumping and alert date, and a
 * header shows the total in the user's unit. onResume, setTab and a successful discard each clear
 * mList, reset lastNum to 0 and call sendListOfInventory; its success handler addList appends the
 * rows the tab keeps and adds them to total. The scroll listener asks for later pages while the
 * last page was full, and isLoading guards it. A row's delete button confirms through a dialog,
 * then sends the record back as an update with status DISCARDED and reloads from offset 0.
 */
package com.beldanix.app.swtch.activity.inventory;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.PumpingListResponse;
import com.beldanix.app.swtch.data.net.model.PumpingRecordRequest;
import com.beldanix.app.swtch.data.net.model.PumpingRecordResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.UnitUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;

/**
 * onClick flips isDeleteMode for the top pencil and x buttons; a successful discard flips it too.
 */
public class InventoryActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = InventoryActivity.class.getSimpleName();
    private RecyclerView.LayoutManager mRecyclerViewManager = null;

    // 모유가 담겨있는 리스트
    private ArrayList<PumpingRecordResponse> mList = new ArrayList<PumpingRecordResponse>();
    /**
     * imgNoData is shown and the RecyclerView hidden whenever a load leaves mList empty.
     */
    private ImageView btnAll, btnFreezer, btnFridge, imgNoData = null;

    private TextView txtAll, txtTotal, txtFreezer, txtFridge;
    private RecyclerView mRecyclerView = null;
    private LinearLayout viewAll, viewFreezer, viewFridge;
    /**
     * setTab hides the left side for tab 1, both sides for tab 2 and the right side for tab 3.
     */
    private View viewRightSide, viewLeftSide;

    private ListAdapter mAdapter = null;
    private boolean isDeleteMode = false;
    /**
     * Set true by the scroll listener once the last row is reached, whether or not another page
     * exists; only addList clears it, and only after a full page.
     */
    private boolean isLoading = false;
    /**
     * totalItemCount and lastVisibleItem are rewritten on every scroll event and are read only by
     * the scroll listener.
     */
    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * mPage starts at 1. lastNum is the offset sent with the next list request: the rows fetched so
     * far, those the tab filter dropped included.
     */
    private int mPage = 1, lastNum = 0, isNextPage = 0, selectDelete = 0;
    /**
     * The total of the records in mList, summed page by page in the user's unit.
     */
    private double total = 0.0f;
    /**
     * Starts at 3 but each scroll replaces it with last visible position minus first visible
     * position.
     */
    private int visibleThreshold = 3;
    // tab 버튼 선택 된값
    private int selectedTab = 1;
    /**
     * Null (tab 1) means no filter; otherwise addList drops records whose preservationType id
     * differs, and keeps records with a null preservationType.
     */
    private PumpingRecordResponse.PreservationType storeType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);

        // init must run before listener, because listener reads the layout manager that init puts
        // on mRecyclerView.
        init();

        listener();
        hideRight();
    }

    @Override
    protected void onResume() {   // 화면 다시 진입해서 초기화 작업 다시 해주기
        super.onResume();
        // Runs after onCreate too, so the first load comes from here; each return to the screen
        // reloads from offset 0.
        mList.clear();
        mAdapter.notifyDataSetChanged();
        // Only viewAll is marked here; storeType keeps whatever tab was chosen last, so the reload
        // is still filtered by it.
        viewAll.setSelected(true);
        lastNum = 0;
        sendListOfInventory();
        topCenterTitleString(R.string.inventory);
    }

    @Override
    protected void init() {
        super.init();
        topLeftBackTitle("");

        mRecyclerView = findViewById(R.id.recycler_view);
        imgNoData = findViewById(R.id.img_no_date);

        // A vertical, non-reversed LinearLayoutManager; listener casts the layout manager to this
        // type.
        mRecyclerViewManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(mRecyclerViewManager);

        mAdapter = new ListAdapter();
        mRecyclerView.setAdapter(mAdapter);

        viewAll = findViewById(R.id.viewAll);
        viewFreezer = findViewById(R.id.viewFreezer);
        viewFridge = findViewById(R.id.viewFridge);

        btnAll = findViewById(R.id.btnAll);
        btnFreezer = findViewById(R.id.btnFreezer);
        btnFridge = findViewById(R.id.btnFridge);

        txtAll = findViewById(R.id.txtAll);
        txtTotal = findViewById(R.id.txtTotal);
        txtFreezer = findViewById(R.id.txtFreezer);
        txtFridge = findViewById(R.id.txtFridge);

        viewRightSide = findViewById(R.id.viewRightSide);
        viewLeftSide = findViewById(R.id.viewLeftSide);

        // Tab numbers used by setTab: 1 all, 2 freezer, 3 fridge.
        viewAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTab(1);
            }
        });

        viewFreezer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTab(2);
            }
        });

        viewFridge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTab(3);
            }
        });
    }

    /**
     * Clears every tab's selection and shows both side views, then marks the requested tab. A
     * number outside 1 to 3 leaves no tab marked and storeType unchanged, but still reloads.
     */
    private void setTab (int tab) {
        viewAll.setSelected(false);
        btnAll.setSelected(false);
        txtAll.setSelected(false);

        viewFreezer.setSelected(false);
        btnFreezer.setSelected(false);
        txtFreezer.setSelected(false);

        viewFridge.setSelected(false);
        btnFridge.setSelected(false);
        viewRightSide.setVisibility(View.VISIBLE);
        viewLeftSide.setVisibility(View.VISIBLE);
        txtFridge.setSelected(false);

        if (tab == 1) {
            viewAll.setSelected(true);
            btnAll.setSelected(true);
            txtAll.setSelected(true);
            viewLeftSide.setVisibility(View.GONE);
            storeType = null;
        } else if (tab == 2) {
            viewFreezer.setSelected(true);
            btnFreezer.setSelected(true);
            txtFreezer.setSelected(true);
            viewRightSide.setVisibility(View.GONE);
            storeType = PumpingRecordResponse.PreservationType.FREEZER;
            viewLeftSide.setVisibility(View.GONE);
        } else if (tab == 3) {
            viewFridge.setSelected(true);
            storeType = PumpingRecordResponse.PreservationType.FRIDGE;
            btnFridge.setSelected(true);
            txtFridge.setSelected(true);
            viewRightSide.setVisibility(View.GONE);
        }

        // Clearing mList matters beyond the display: addList restarts the total only when it finds
        // mList empty.
        mList.clear();
        mAdapter.notifyDataSetChanged();
        lastNum = 0;

        // 리프레쉬 및 뷰체크
        sendListOfInventory();
    }

    private void listener() {
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                InventoryActivity.this.totalItemCount = linearLayoutManager.getItemCount();
                InventoryActivity.this.lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Example: first visible 4 and last visible 10 give a threshold of 6, so with 11
                // items the check 11 <= 10 + 6 passes.
                InventoryActivity.this.visibleThreshold = linearLayoutManager.findLastVisibleItemPosition() - linearLayoutManager.findFirstVisibleItemPosition();
                if (!InventoryActivity.this.isLoading && InventoryActivity.this.totalItemCount <= InventoryActivity.this.lastVisibleItem + InventoryActivity.this.visibleThreshold) {

                    // load the next page only once the last item is reached
                    if (linearLayoutManager.findFirstVisibleItemPosition() != 0 && InventoryActivity.this.totalItemCount - 1 == InventoryActivity.this.lastVisibleItem) {
                        // isNextPage is set by addList; sendListOfInventory reads lastNum for the
                        // offset, not mPage.
                        if (isNextPage > 0) {
                            mPage++;
                            sendListOfInventory();
                        }
                        // Set even when no page follows, so this block stays closed until a later
                        // full page clears isLoading.
                        isLoading = true;
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_top_pencil:
            case R.id.btn_top_x:
                deleteModeChange();
                break;
        }
    }

    private void deleteModeChange () {
        isDeleteMode = !isDeleteMode;
    }

    /**
     * Binds rows straight from mList. getItemCount is mList's size, which is why each change to
     * mList is followed by notifyDataSetChanged.
     */
    private class ListAdapter  extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView txtCount, txtStoreType, txtTotal, txtElapsedTime, txtWarningTime,
                    txtContent1, txtContent2, txtContent3;
            ImageButton btnDelete;
            Button btnWarning;

            ImageView imgInventory,imgInventoryRed;

            public ViewHolder(View v) {
                super(v);
                txtCount = v.findViewById(R.id.txtCount);
                txtStoreType = v.findViewById(R.id.txtStoreType);
                txtTotal = v.findViewById(R.id.txtTotal);
                txtElapsedTime = v.findViewById(R.id.txtElapsedTime);
                txtWarningTime = v.findViewById(R.id.txtWarningTime);
                txtContent1 = v.findViewById(R.id.txtContent1);
                txtContent2 = v.findViewById(R.id.txtContent2);
                txtContent3 = v.findViewById(R.id.txtContent3);


                btnDelete = v.findViewById(R.id.btnDelete);
                btnWarning = v.findViewById(R.id.btnWarning);

                imgInventory = v.findViewById(R.id.imgInventory);
                imgInventoryRed = v.findViewById(R.id.imgInventoryRed);
            }
        }

        public ListAdapter() {

        }

        @Override
        public ListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            LayoutInflater inflater = LayoutInflater.from(InventoryActivity.this);
            View v = inflater.inflate(R.layout.list_inventory, parent, false);

            return new ListAdapter.ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ListAdapter.ViewHolder holder, final int position) {
            // record is final so the delete listener below discards the record this row was bound
            // to.
            final PumpingRecordResponse record = mList.get(position);

            String storeName = null;

            // FREEZER and DEEP_FREEZER both show the freezer name; any other non-null type shows
            // the fridge name. A null type leaves storeName null.
            if (record.preservationType != null)  {
                if (record.preservationType.equals(PumpingRecordResponse.PreservationType.FREEZER.id) ||
                        record.preservationType.equals(PumpingRecordResponse.PreservationType.DEEP_FREEZER.id)) {
                    holder.imgInventory.setImageResource(R.drawable.img_inventory_freezer);
                    storeName = getString(R.string.freezer);
                } else {
                    holder.imgInventory.setImageResource(R.drawable.img_inventory_fridge);
                    storeName = getString(R.string.fridge);
                }
            }

            // The amount is truncated to int at each step. Example: left 30.7 and right 20.6 give
            // 30, then (int)(30 + 20.6) = 50. A non-numeric string makes Float.parseFloat throw
            // NumberFormatException.
            int amount = 0;
            if (record.quantityLeft != null) {
                amount = (int) (amount + Float.parseFloat(record.quantityLeft));
            }

            if (record.quantityRight != null) {
                amount = (int) (amount + Float.parseFloat(record.quantityRight));
            }

            String amountString = "" + amount;

            // Measured from the record's datetime to now. A datetime in the future gives a
            // negative duration, which falls into the minutes branch below.
            Duration duration = new Duration(record.datetime, DateTime.now());

            String warningTime = null;
            boolean overdue = false;

            // Fridge alert dates show the time as well; other types show the date only. The row is
            // overdue once now is past the alert date.
            if (record.preservationAlertDate != null) {
                if (PumpingRecordResponse.PreservationType.valueOf(record.preservationType == null ? 0 : record.preservationType.intValue())
                        == PumpingRecordResponse.PreservationType.FRIDGE) {
                    warningTime = record.preservationAlertDate.toString(DateTimeFormat.forPattern("yyyy.MM.dd HH:mm"));
                } else {
                    warningTime = record.preservationAlertDate.toString(DateTimeFormat.forPattern("yyyy.MM.dd"));
                }
                if (DateTime.now().isAfter(record.preservationAlertDate)) {
                    overdue = true;
                }
            }

            // A null type goes to valueOf as 0. Anything but the two freezer types gets the fridge
            // image, and this replaces the image set above.
            PumpingRecordResponse.PreservationType type =
                    PumpingRecordResponse.PreservationType.valueOf(record.preservationType == null ? 0 : record.preservationType.intValue());
            if (type == PumpingRecordResponse.PreservationType.FREEZER || type == PumpingRecordResponse.PreservationType.DEEP_FREEZER ) {
                holder.imgInventory.setImageResource(R.drawable.img_inventory_freezer);
            } else {
                holder.imgInventory.setImageResource(R.drawable.img_inventory_fridge);
            }

            // Both branches set every color and the warning button, because recycled holders would
            // otherwise keep a previous row's red state.
            if (overdue) {
                int red = Color.parseColor("#bc2323");
                holder.txtCount.setTextColor(red);
                holder.txtStoreType.setTextColor(red);
                holder.txtTotal.setTextColor(red);
                holder.txtElapsedTime.setTextColor(red);
                holder.txtWarningTime.setTextColor(red);
                holder.txtContent1.setTextColor(red);
                holder.txtContent2.setTextColor(red);
                holder.txtContent3.setTextColor(red);
                holder.imgInventory.setSelected(true);
                holder.btnWarning.setVisibility(View.VISIBLE);
            } else {
                int gray = Color.parseColor("#666666");
                holder.txtCount.setTextColor(gray);
                holder.txtStoreType.setTextColor(gray);
                holder.txtTotal.setTextColor(gray);
                holder.txtElapsedTime.setTextColor(gray);
                holder.txtWarningTime.setTextColor(gray);
                holder.txtContent1.setTextColor(gray);
                holder.txtContent2.setTextColor(gray);
                holder.txtContent3.setTextColor(gray);
                holder.imgInventory.setSelected(false);
                holder.btnWarning.setVisibility(View.INVISIBLE);
            }

            holder.txtCount.setText(record.preservationNumber);
            String unitStr = "";
            // The label follows the record's own unit: oz when the id matches UNIT_OZ, ml for any
            // other id. The row amount is not converted, unlike the header total.
            if (record.quantityUnit.equals(Types.QuantityUnit.UNIT_OZ.id)){
                unitStr = InventoryActivity.this.getString(R.string.oz);
            } else {
                unitStr = InventoryActivity.this.getString(R.string.ml);
            }

            holder.txtTotal.setText(amountString + unitStr);
            holder.txtStoreType.setText(storeName);

            // Example: 40 minutes gives 0 hours and shows minutes; 5 hours shows hours; 50 hours
            // shows 50 / 24 = 2 days, using integer division.
            long hours = duration.getStandardHours();
            if (hours <= 0) {
                holder.txtElapsedTime.setText(duration.getStandardMinutes() + InventoryActivity.this.getString(R.string.minute));
            } else if (hours < 24) {
                holder.txtElapsedTime.setText(hours + InventoryActivity.this.getString(R.string.hour));
            } else {
                holder.txtElapsedTime.setText(hours/24 + InventoryActivity.this.getString(R.string.days));
            }

            holder.txtWarningTime.setText(warningTime);

            // The listener is attached again on every bind so that it refers to the record now at
            // this position.
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonDialog dialog = new CommonDialog(getContext());
                    dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
                        @Override
                        public void OnOkClick() {
                            sendDiscard(record);
                            dialog.dismiss();
                        }
                    });

                    dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
                        @Override
                        public void OnEscClick() {
                            dialog.dismiss();
                        }
                    });

                    // No title is passed. OK starts sendDiscard and then dismisses the dialog at
                    // once, without waiting for the request.
                    dialog.showDialog(null,
                            InventoryActivity.this.getString(R.string.delete_content),
                            InventoryActivity.this.getString(R.string.popup_btn_esc),
                            InventoryActivity.this.getString(R.string.popup_btn_ok));
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }
    }

    /**
     * Appends one page of records to mList and adds them to the total shown in txtTotal.
     */
    private void addList (PumpingListResponse page) {

        // userInfo.quantityUnit is the target unit for every conversion and for the formatted
        // total.
        SharedPrefUtil.UserInfo userInfo = SharedPrefUtil.getUserInfo(InventoryActivity.this);

        // A fresh load (mList cleared, offset 0) starts the sum again; a next page adds to it.
        if (mList.isEmpty()) {
            total = 0.0f;
        }

        // The tab filter is applied here on the client; the request itself asks only for STORED
        // records.
        for (int i = 0; i < page.list.size(); i++) {
            PumpingRecordResponse obj = page.list.get(i);

            // Rows skipped here still count toward lastNum below, because the offset counts rows
            // on the server.
            if (storeType != null && obj.preservationType != null && obj.preservationType.intValue() != storeType.id) {
                continue;
            }

            mList.add(obj);

            if (obj.quantityLeft != null) {
                // The record's unit id maps to a QuantityUnit. An unknown id, where valueOf gives
                // null, leaves this amount out of total, though the row is still listed.
                Types.QuantityUnit type =  Types.QuantityUnit.valueOf(obj.quantityUnit.intValue());
                if (type != null){
                    double value  = UnitUtils.quantityConv(type, userInfo.quantityUnit,
                            Double.valueOf(obj.quantityLeft));
                    total += value;
                }
            }

            if (obj.quantityRight != null) {
                Types.QuantityUnit type =  Types.QuantityUnit.valueOf(obj.quantityUnit.intValue());
                if (type != null){
                    double value  = UnitUtils.quantityConv(type, userInfo.quantityUnit,
                            Double.valueOf(obj.quantityRight));
                    total += value;
                }
            }
        }

        // A full page (the 200-row limit) may have more behind it: the scroll listener then asks
        // for the rows after those fetched so far.
        isNextPage = page.list.size() >= 200 ? 1 : 0;
        // A page shorter than 200 leaves isLoading as it was, so the scroll listener stops asking.
        if (isNextPage > 0) {
            isLoading = false;
        }

        // Example: on the freezer tab, a page of 200 rows with 120 freezer rows adds 120 to mList
        // and 200 to lastNum, so the next request starts after all 200.
        lastNum += page.list.size();

        // The two views are always set opposite to each other, so exactly one of the empty image
        // and the list is shown.
        imgNoData.setVisibility(mList.size() > 0 ? View.GONE : View.VISIBLE);
        mRecyclerView.setVisibility(mList.size() > 0 ? View.VISIBLE : View.GONE);

        mAdapter.notifyDataSetChanged();
        // The total covers the records kept by the tab filter on every page loaded so far.
        txtTotal.setText(userInfo.quantityUnit.formatValue(Double.valueOf(total)));
    }

    /**
     * Requests up to 200 STORED records starting at lastNum. On error only a non-empty message is
     * toasted and mList stays as it was; on success response.data goes straight to addList.
     */
    private void sendListOfInventory () {
        APIManager.Pagination pagination = new APIManager.Pagination();
        pagination.limit = 200;
        pagination.offset = lastNum;
        new APIManager(InventoryActivity.this).getPumpingRecords(
               PumpingRecordResponse.PreservationStatus.STORED,
                pagination, new APIManager.ApiCallback<BaseResponse<PumpingListResponse>>() {
                    @Override
                    public void onError(String code, String message) {
                        if (!StringUtils.isEmpty(message)) {
                            ToastUtils.showShort(message);
                        }
                    }

                    @Override
                    public void onSucceed(BaseResponse<PumpingListResponse> response) {
                        addList(response.data);
                    }
        });
    }

    private void sendDiscard (final PumpingRecordResponse data) {
        PumpingRecordRequest.Update pumpingData = new PumpingRecordRequest.Update();
        // Every field is copied from the record, so the update changes only preservationStatus;
        // the datetime is sent as ISO text with its zone offset.
        pumpingData.datetime = data.datetime.toString("yyyy-MM-dd'T'HH:mm:ssZZ");
        pumpingData.durationSec = data.durationSec;
        pumpingData.quantityRight = data.quantityRight;
        pumpingData.quantityLeft = data.quantityLeft;
        pumpingData.quantityUnit = data.quantityUnit;
        pumpingData.purpose = data.purpose;
        pumpingData.location = data.location;
        pumpingData.healthCondition = data.healthCondition;
        pumpingData.note = data.note;
        pumpingData.preservationType = data.preservationType;
        pumpingData.preservationStatus = PumpingRecordResponse.PreservationStatus.DISCARDED.id;
        new APIManager(InventoryActivity.this).updatePumpingRecord (data.id,
                pumpingData, new APIManager.ApiCallback<BaseResponse>() {
                    @Override
                    public void onError(String code, String message) {
                        if (!StringUtils.isEmpty(message)) {
                            ToastUtils.showShort(message);
                        }
                    }

                    @Override
                    public void onSucceed(BaseResponse response) {
                        // The discarded record is no longer STORED, so the list is rebuilt from
                        // offset 0 rather than edited in place; this also restarts the total.
                        mList.clear();
                        mAdapter.notifyDataSetChanged();
                        lastNum = 0;
                        deleteModeChange();

                        sendListOfInventory();
                        Toast.makeText(InventoryActivity.this, getString(R.string.removed), Toast.LENGTH_SHORT).show();
                    }
        });
    }
}
