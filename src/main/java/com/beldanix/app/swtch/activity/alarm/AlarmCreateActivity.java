/*
 * Collects a new notification's purpose, time and repeat flag, and posts it to the server.
 * onCreate reads the timing type from the launching intent and turns repeat on before calling
 * init, since init reads both to set the time suffix and the repeat toggle. Clicks on the event,
 * time and repeat rows fill mEventType, mTime and mRepeat. The save button runs doValidateAndSave,
 * which checks these fields, asks for confirmation and hands the request to callApi. On success
 * the screen closes and setupNotification rebuilds the locally reserved notifications from the
 * server's schedule.
 */
package com.beldanix.app.swtch.activity.alarm;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.activity.main.TopActivity;
import com.beldanix.app.swtch.common.dialog.ButtonDialog;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.NotificationRequest;
import com.beldanix.app.swtch.data.net.model.NotificationResponse;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.base.AbstractDateTime;
import org.joda.time.format.DateTimeFormat;

public class AlarmCreateActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = AlarmCreateActivity.class.getSimpleName();
	/**
	 * Intent extra key carrying the timing type id; AlarmActivity sets it when launching this
	 * screen.
	 */
	public static final String PARAM_TIMING_TYPE_KEY = "timing_type";


	private NotificationResponse.TimingType mTimingType;

    private View eventView = null;
    private View timeView = null;
    private ImageView repeatView = null;
    private TextView eventTxt = null;
    private TextView timeTxt = null;
	private TextView timeSuffixTxt = null;
	private Button btnSave = null;

	private NotificationResponse.EventType mEventType = null;
	/**
	 * Chosen time or interval in "HH:mm" form; it stays null until a value is picked, and
	 * doValidateAndSave treats null as not chosen.
	 */
	private String mTime;
	private boolean mRepeat;

    private void callApi(NotificationRequest.Create request) {
        APIManager am = new APIManager(this);
        // If the create fails, this screen stays open with its selections so the user can retry;
        // only a non-empty error message is toasted.
        am.createNotification(request, new APIManager.ApiCallback<BaseResponse>() {
            @Override
            public void onSucceed(BaseResponse result) {
                // finish closes the screen right away; the schedule refresh below still runs and
                // completes through its own callback.
                finish();
				setupNotification();
            }

            @Override
            public void onError(String errCode, String errMessage) {
                if (!StringUtils.isEmpty(errMessage))
                    ToastUtils.showShort(errMessage);
            }
        });
    }

    private void doValidateAndSave() {
		final NotificationRequest.Create data = new NotificationRequest.Create();
		data.timingType = mTimingType.id;
		data.repeatFlag = mRepeat;
		// Captured when save is pressed, before the confirm dialog, so it records the device time
		// at validation rather than at confirmation.
		data.localDatetime = DateTime.now();

		// Purpose is checked before time, so if neither is chosen only the purpose toast appears.
		if (mEventType == null) {
            Toast.makeText(this, getString(R.string.alarm_choose_purpose), Toast.LENGTH_SHORT).show();
            return;
        } else {
			data.eventType = mEventType.id;
		}

		if (mTime == null) {
			Toast.makeText(this, getString(R.string.alarm_choose_time), Toast.LENGTH_SHORT).show();
			return;
		} else {
        	data.time = mTime;
		}

        final CommonDialog dialog = new CommonDialog(this);

        dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
            @Override
            public void OnEscClick() {
                dialog.dismiss();
            }
        });
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                // The request built above is sent only on OK; the escape button just closes the
                // dialog and keeps every selection.
                callApi(data);
                dialog.dismiss();
            }
        });
        dialog.showDialog("",
                getString(R.string.save_content),
                getString(R.string.popup_btn_esc),
				getString(R.string.popup_btn_ok));
    }

    @Override
    protected void init() {
        super.init();
        topLeftBackTitle(getString(R.string.alarm_setting));

        eventView = findViewById(R.id.layout_event);
        timeView = findViewById(R.id.layout_time);
        repeatView = findViewById(R.id.layout_repeat);
        eventTxt = findViewById(R.id.txt_event);
        timeTxt = findViewById(R.id.txt_time);
		timeSuffixTxt = findViewById(R.id.txt_time_suffix);
		btnSave = findViewById(R.id.btn_alarm_save);

        eventView.setOnClickListener(this);
        timeView.setOnClickListener(this);
        repeatView.setOnClickListener(this);
        btnSave.setOnClickListener(this);

        // 時刻ラベル設定
		if (mTimingType.equals(NotificationResponse.TimingType.TIME)) {
			timeSuffixTxt.setVisibility(View.GONE);
		} else {
			timeSuffixTxt.setVisibility(View.VISIBLE);
		}

		// 繰り返しON/OFF設定
		setRepeat(mRepeat);
    }

    @Override
    public void onClick(View v) {
		AbstractDateTime pickerTime;
		switch(v.getId()) {
			case R.id.btn_alarm_save:
				doValidateAndSave();
				break;
			case R.id.layout_event:
				// Each of the three buttons sets mEventType and its label, then closes the dialog.
				// Top, center and bottom map to pumping, breast feeding and bottle feeding, in the
				// same order as the labels passed to show3ButtonDialog.
				final ButtonDialog dialog = new ButtonDialog(this);
				dialog.setOnBtnTopClicklistener(new ButtonDialog.OnBtnTopClicklistener() {
					@Override
					public void onBtnTopClick() {
						mEventType = NotificationResponse.EventType.PUMPING;
						eventTxt.setText(getContext().getString(mEventType.res));

						dialog.dismiss();
					}
				});
				dialog.setOnBtnCenterClicklistener(new ButtonDialog.OnBtnCenterClicklistener() {
					@Override
					public void onBtnCenterClick() {
						mEventType = NotificationResponse.EventType.BREAST_FEEDING;
						eventTxt.setText(getContext().getString(mEventType.res));

						dialog.dismiss();
					}
				});
				dialog.setOnBtnBottomClicklistener(new ButtonDialog.OnBtnBottomClicklistener() {
					@Override
					public void onBtnBottomClick() {
						mEventType = NotificationResponse.EventType.BOTTLE_FEEDING;
						eventTxt.setText(getContext().getString(mEventType.res));

						dialog.dismiss();
					}
				});

				dialog.show3ButtonDialog(getString(R.string.purpose),
						getString(NotificationResponse.EventType.PUMPING.res),
						getString(NotificationResponse.EventType.BREAST_FEEDING.res),
						getString(NotificationResponse.EventType.BOTTLE_FEEDING.res)
				);
				break;
			case R.id.layout_repeat:
				// Each tap flips the flag and the toggle's selected state together.
				setRepeat(!mRepeat);
				break;
			case R.id.layout_time:
				if (mTimingType.equals(NotificationResponse.TimingType.TIME)) {
					if (mTime != null) {
						// The picker opens at the previously chosen time, or at the current time
						// when none is chosen, and runs in 24-hour mode.
						pickerTime = DateTime.parse(mTime, DateTimeFormat.forPattern("HH:mm"));
					} else {
						pickerTime = DateTime.now();
					}
					final TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
						@Override
						public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
							// Zero-padded, so hour 7 and minute 5 become "07:05", which matches
							// the "HH:mm" pattern parsed elsewhere.
							mTime = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
							timeTxt.setText(mTime);
						}
					}, pickerTime.getHourOfDay(), pickerTime.getMinuteOfHour(), true);
					timePickerDialog.show();

				} else if (mTimingType.equals(NotificationResponse.TimingType.INTERVAL)) {
					if (mTime == null) {
						// The one-hour default is written into mTime before the dialog shows, so
						// it stays set even if the dialog is then cancelled.
						mTime = "01:00";
					}
					pickerTime = DateTime.parse(mTime, DateTimeFormat.forPattern("HH:mm"));

					final ArrayList<String> hourLabels = new ArrayList<>();
					// Intervals are whole hours from 1 to 23. Picker value i is displayed as
					// hourLabels.get(i - 1).
					for(int i = 1; i <= 23; i++) {
						hourLabels.add(String.format(Locale.US,"%d", i));
					}
					final NumberPicker hourPicker = new NumberPicker(getContext());
					hourPicker.setMinValue(1);
					hourPicker.setMaxValue(hourLabels.size());
					// Blocks focus on the picker's inner text field, so the value can only be
					// scrolled, not typed.
					hourPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
					hourPicker.setDisplayedValues(hourLabels.toArray(new String[0]));
					if (pickerTime.getHourOfDay() == 0) {
						hourPicker.setValue(24);
					} else {
						hourPicker.setValue(pickerTime.getHourOfDay());
					}
					// Stops the wheel from wrapping from 23 back round to 1.
					hourPicker.setWrapSelectorWheel(false);

					LinearLayout linearLayout = new LinearLayout(getContext());
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
					linearLayout.addView(hourPicker);

					new AlertDialog.Builder(getContext())
							.setTitle(getString(R.string.time_interval))
							.setView(linearLayout)
							.setNegativeButton(getString(R.string.popup_btn_esc), null)
							.setPositiveButton(getString(R.string.popup_btn_ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// A picker value of 3 shows the label at index 2, "3", and
									// stores "03:00"; the minutes part is always zero.
									timeTxt.setText(hourLabels.get(hourPicker.getValue() - 1));
									mTime = String.format(Locale.US, "%02d:00", hourPicker.getValue());

								}
							})
							.show();
				}
				break;
		}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_create);

		// A missing extra falls back to timing type id 1, and repeat starts on. Both are set
		// before init, which reads them.
		mTimingType = NotificationResponse.TimingType.valueOf(getIntent().getIntExtra(PARAM_TIMING_TYPE_KEY, 1));
		mRepeat = true;
        init();
    }

	private void setRepeat(boolean repeat) {
    	// Keeps mRepeat and the toggle's selected state in step; after onCreate this is the only
    	// place the flag changes.
    	mRepeat = repeat;
		repeatView.setSelected(repeat);
	}

	/**
	 * 定期通知を再スケジューリングする
	 */
	private void setupNotification() {
		// Same refresh as in AlarmActivity: it removes the stored reservations, then replaces them
		// with the server's schedule, and leaves stored data untouched on error. When called from
		// callApi, the context here is an activity that is already finishing.
		APIManager am = new APIManager(this);
		am.getScheduledNotifications(new APIManager.ApiCallback<BaseResponse<NotificationResponse.List>>() {
			@Override
			public void onSucceed(BaseResponse<NotificationResponse.List> result) {
				SharedPrefUtil.removeReservedNotifications(AlarmCreateActivity.this);
				TopActivity.replaceNotifications(result.data, AlarmCreateActivity.this);
			}

			@Override
			public void onError(String errCode, String errMessage) {
				// do nothing
			}
		});
	}
}
