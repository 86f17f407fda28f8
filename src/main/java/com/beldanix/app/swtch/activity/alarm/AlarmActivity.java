/*
 * Shows the user's alarm notifications as a list fetched from the server, and lets them delete one
 * or start creating a new one. onResume calls getRecords, whose callback hands the result to
 * setList. setList refills mList, swaps between the list and the empty image, and tells
 * ListAdapter to rebind. A delete passes through a confirm dialog to deleteRecord; on success it
 * runs both setupNotification, which rewrites the locally reserved notifications from the server's
 * schedule, and a fresh getRecords. The create buttons open AlarmCreateActivity with a timing type
 * id, and the list reloads whenever this screen resumes.
 */
package com.beldanix.app.swtch.activity.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.activity.main.TopActivity;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.NotificationResponse;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class AlarmActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = AlarmActivity.class.getSimpleName();

    private ImageView imgNoData = null;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private Button createByTimeBtn;
    private Button createByIntervalBtn;

    /**
     * Backing list that ListAdapter reads directly; setList refills this same instance in place
     * rather than replacing it, so the adapter never holds a stale reference.
     */
    private ArrayList<NotificationResponse> mList = new ArrayList<>();


    /**
     * Confirm step for deleting one notification id: only the OK button calls deleteRecord, and
     * both buttons close the dialog.
     */
    private void deleteCheckPopup(final String id) {
        final String title = getString(R.string.delete);
        final String content = getString(R.string.delete_content);
        final String ok = getString(R.string.popup_btn_ok);
        final String esc = getString(R.string.popup_btn_esc);
        final CommonDialog dialog = new CommonDialog(getContext());

        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                deleteRecord(id);
                dialog.dismiss();
            }
        });
        dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
            @Override
            public void OnEscClick() {
                dialog.dismiss();
            }
        });

        dialog.showDialog(title, content, esc, ok);
    }

    private void deleteRecord(String id) {
        APIManager am = new APIManager(this);
        // On success the two calls below each start their own asynchronous request, so the
        // schedule refresh and the list reload may finish in either order. On error only a
        // non-empty message is toasted, and the list stays as it was.
        am.deleteNotification(id, new APIManager.ApiCallback<BaseResponse>() {
            @Override
            public void onSucceed(BaseResponse result) {
                setupNotification();
                getRecords();
            }

            @Override
            public void onError(String errCode, String errMessage) {
                if (!StringUtils.isEmpty(errMessage))
                    ToastUtils.showShort(errMessage);
            }
        });
    }

    private void getRecords() {
        APIManager am = new APIManager(this);
        // Fetches the whole notification list; a failure leaves mList and the views unchanged and
        // toasts only a non-empty message.
        am.getNotifications(new APIManager.ApiCallback<BaseResponse<NotificationResponse.List>>() {
            @Override
            public void onSucceed(BaseResponse<NotificationResponse.List> result) {
                setList(result.data);
            }

            @Override
            public void onError(String errCode, String errMessage) {
                if (!StringUtils.isEmpty(errMessage))
                    ToastUtils.showShort(errMessage);
            }
        });
    }


    private void setList(NotificationResponse.List data) {
        // Clearing before adding keeps repeated reloads (one per onResume) from piling duplicate
        // rows into the list.
        mList.clear();
        mList.addAll(data.notifications);

        // Exactly one of the empty-state image and the list is visible; for example, zero
        // notifications shows only the image.
        if (mList.size() > 0) {
            imgNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            imgNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        // A full rebind is used because any part of mList may have changed after the refill.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void init() {
        super.init();
        topLeftBackTitle(getString(R.string.alarm_setting));

        imgNoData = findViewById(R.id.img_no_date);

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new ListAdapter();
        recyclerView.setAdapter(adapter);

        createByTimeBtn = findViewById(R.id.create_by_time);
        createByIntervalBtn = findViewById(R.id.create_by_interval);
    }

    private void listener() {
        createByTimeBtn.setOnClickListener(this);
        createByIntervalBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        // A click from the top date button takes the same path as the time button and opens the
        // creator in clock-time mode.
        switch (v.getId()) {
            case R.id.btn_top_date:
            case R.id.create_by_time:
                intent = new Intent(this, AlarmCreateActivity.class);
				intent.putExtra(AlarmCreateActivity.PARAM_TIMING_TYPE_KEY, NotificationResponse.TimingType.TIME.id);
                // Both create paths use request code 1001; the refreshed list after returning
                // comes from getRecords in onResume.
                startActivityForResult(intent, 1001);
                break;
            case R.id.create_by_interval:
                intent = new Intent(this, AlarmCreateActivity.class);
				intent.putExtra(AlarmCreateActivity.PARAM_TIMING_TYPE_KEY, NotificationResponse.TimingType.INTERVAL.id);
                startActivityForResult(intent, 1001);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init looks up views with findViewById;
        // listener runs last because it uses the buttons that init assigned.
        setContentView(R.layout.activity_alarm_list);
        setDrawerLayoutLock();
        init();
        listener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first start and each return from
        // AlarmCreateActivity, so the list always reflects the server.
        getRecords();
    }

    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return mList.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            final NotificationResponse notification = mList.get(position);

            // Formats the next scheduled time as a four-digit year, dot-separated month and day,
            // then a 24-hour hour and minute.
            holder.txtDate.setText(notification.nextScheduledTime
                    .toString(DateTimeFormat.forPattern("yyyy.MM.dd HH:mm")));


			// Maps the server's event type string to the enum whose res string labels this row.
			NotificationResponse.EventType eventType = NotificationResponse.EventType.valueOf(notification.eventType);
			if (eventType != null)
				holder.txtType.setText(getString(eventType.res));
			String repeatText;
			// Non-repeating rows and unknown timing types get an empty text, so a recycled row
			// never keeps a previous row's repeat text.
			if (notification.repeatFlag) {
				if (notification.timingType.equals(NotificationResponse.TimingType.TIME.id)) {
					holder.txtRepeat.setText(getString(R.string.alarm_daily));
				} else if (notification.timingType.equals(NotificationResponse.TimingType.INTERVAL.id)) {
					try {
						// The interval is stored as "HH:mm"; "02:30" gives hour 2 and minute 30,
						// formatted with the hours format, then the minutes format, then the
						// repeat suffix. A zero part is left out, so "02:00" shows only the hours
						// text plus the suffix.
						DateTime interval = DateTime.parse(notification.time, DateTimeFormat.forPattern("HH:mm"));
						repeatText = "";
						if (interval.getHourOfDay() > 0)
							repeatText = String.format(Locale.US, getString(R.string.alarm_hours_format), interval.getHourOfDay());
						if (interval.getMinuteOfHour() > 0)
							repeatText += String.format(Locale.US, getString(R.string.alarm_minutes_format), interval.getMinuteOfHour());

						repeatText += getString(R.string.alarm_repeat);
						holder.txtRepeat.setText(repeatText);
					} catch (Exception ignore) {
						// Any parse failure shows a fixed placeholder instead of letting the
						// exception escape the bind.
						holder.txtRepeat.setText("Parse error");
					}
				} else {
					holder.txtRepeat.setText("");
				}
			} else {
				holder.txtRepeat.setText("");
			}

            // The listener is reset on every bind, so a recycled row deletes the notification it
            // currently shows, captured in the final local above.
            holder.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteCheckPopup(notification.id);
                }
            });

		}

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the item view itself.
            View view = LayoutInflater.from(AlarmActivity.this).inflate(R.layout.alarm_list_item, parent, false);
            return new ViewHolder(view);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            View itemLayout;
            TextView txtDate, txtType, txtRepeat;
            ImageButton btnDelete = null;

            public ViewHolder(@NonNull View view) {
                super(view);
                itemLayout = view.findViewById(R.id.item_layout);
                btnDelete = view.findViewById(R.id.btnDelete);
                txtDate = view.findViewById(R.id.tx_date);
                txtType = view.findViewById(R.id.txt_type);
                txtRepeat = view.findViewById(R.id.txt_repeat);
            }
        }
    }


	/**
	 * 定期通知を再スケジューリングする
	 */
	private void setupNotification() {
		// Fetches the server's schedule, removes the stored reservations first, then passes the
		// new list to TopActivity.replaceNotifications. On error nothing is touched, so the old
		// reservations stay in place.
		APIManager am = new APIManager(this);
		am.getScheduledNotifications(new APIManager.ApiCallback<BaseResponse<NotificationResponse.List>>() {
			@Override
			public void onSucceed(BaseResponse<NotificationResponse.List> result) {
				SharedPrefUtil.removeReservedNotifications(AlarmActivity.this);
				TopActivity.replaceNotifications(result.data, AlarmActivity.this);
			}

			@Override
			public void onError(String errCode, String errMessage) {
				// do nothing
			}
		});
	}
}
