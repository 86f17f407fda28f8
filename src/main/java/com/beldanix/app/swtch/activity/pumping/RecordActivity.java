/*
 * Screen for entering a new pumping record or editing a saved one: left and right amounts with
 * their total, usage time, pump mode and level, date and time, purpose, place, condition and a
 * memo, saved through APIManager. onCreate finds the views and builds two BottleEdit amount
 * controls, wires the choice buttons, then getData reads the intent bundle. Without a record id,
 * the screen is filled from the passed device values. With one, the record is fetched and
 * dataSetting fills the screen. Every bottle change runs totalSetting through one shared listener.
 * Saving reads the selections and the date and time texts back, asks for confirmation, then sends
 * a create or update request and closes with result 1000, first asking for a store number when a
 * new record is stored.
 */
package com.beldanix.app.swtch.activity.pumping;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.common.dialog.ButtonDialog;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.PumpingRecordRequest;
import com.beldanix.app.swtch.data.net.model.PumpingRecordResponse;
import com.beldanix.app.swtch.data.net.model.PumpingRecordResponse.DeviceModeType;
import com.beldanix.app.swtch.data.net.model.PumpingRecordResponse.HealthConditionType;
import com.beldanix.app.swtch.data.net.model.PumpingRecordResponse.LocationType;
import com.beldanix.app.swtch.data.net.model.PumpingRecordResponse.PreservationStatus;
import com.beldanix.app.swtch.data.net.model.PumpingRecordResponse.PreservationType;
import com.beldanix.app.swtch.data.net.model.PumpingRecordResponse.PurposeType;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.data.net.model.Types.QuantityUnit;
import com.beldanix.app.swtch.utils.DateTimeUtils;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.UnitUtils;
import com.beldanix.app.swtch.utils.Utils;
import com.beldanix.app.swtch.widget.VerticalSeekBar;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import org.joda.time.format.DateTimeFormat;

import static com.beldanix.app.swtch.data.net.model.Types.QuantityUnit.UNIT_ML;
import static com.beldanix.app.swtch.data.net.model.Types.QuantityUnit.UNIT_OZ;

public class RecordActivity extends BaseActivity implements OnClickListener {

	private static final String TAG = RecordActivity.class.getSimpleName();
	/**
	 * Keys shared by setArguments, which writes them, and getData, which reads them back.
	 */
	private static final String KEY_STRING_DEVICE_ID = "device_id";
	private static final String KEY_SERIALIZABLE_MODE = "device_mode";
	private static final String KEY_INTEGER_LEVEL = "level";
	private static final String KEY_INTEGER_DURATION = "duration";

	private TextView txMode = null;			// 모드
	private TextView txUsingTime = null;	// 사용시간
	private TextView txTotal = null;		// 보유량
	private TextView txTotalUnit = null;	// 보유량 단위
	private Button btnPurposeOfUseFeed = null;		// 사용용도 - 모유 먹임
	private Button btnPurposeOfUseStore = null;	// 사용용도 - 보관
	private Button btnPurposeOfUseDiscard = null;	// 사용용도 - 모유 폐기
	private Button btnPlaceBreastPumpHome = null;	// 유축장소 - 집
	private Button btnPlaceBreastPumpOffice = null;// 유축장소 - 직장
	private Button btnPlaceBreastPumpEtc = null;	// 유축장소 - 기타
	private Button btnConditionGood = null;		// 컨디션 - 좋음
	private Button btnConditionNormal = null;		// 컨디션 - 보통
	private Button btnConditionBad = null;			// 컨디션 - 나쁨
	private EditText editMemo = null;				// 메모

	private TextView btnSave = null;				// 저장

	private ImageView level1 = null;	//레벨바 1
	private ImageView level2 = null;	//레벨바 2
	private ImageView level3 = null;	//레벨바 3
	private ImageView level4 = null;	//레벨바 4
	private ImageView level5 = null;	//레벨바 5
	private ImageView level6 = null;	//레벨바 6

	private Button btnDate = null;
	private Button btnTime = null;
	/**
	 * Null means the record has no device: setLayoutForNoDevice then hides mode and level, and a
	 * create request sends the null as is.
	 */
	private String deviceId = null;
	private PumpingRecordResponse.DeviceModeType mode = null;
	/**
	 * Level and duration stay null when not given; duration is in seconds.
	 */
	private Integer level = null;
	private Integer duration = null;
	/**
	 * Unit of the total and of the save request; set by getData, dataSetting and onResume, and
	 * read by totalSetting, so it must be non-null when a bottle changes with its listener
	 * attached.
	 */
	private Types.QuantityUnit volumeType = null;
	/**
	 * Set to FRIDGE or FREEZER by the storage dialog or from a loaded record, and cleared by the
	 * feed and discard buttons.
	 */
	private PumpingRecordResponse.PreservationType storeType = null;   // 보관기기 종류
	private String storeNumber = "";   // 냉동번호

	private int nowHour = 0;
	private int nowMinute = 0;
	/**
	 * nowMonth is 1-based, unlike Calendar and DatePickerDialog months.
	 */
	private int nowYear = 0;
	private int nowMonth = 0;
	private int nowDay = 0;

	// 기록 수정 및 보기 용
	private String recordId = null;

	private double milkTotal = 0;

	boolean volumeMl = true;

	private FrameLayout modeView;
	private FrameLayout levelView;

	/**
	 * Amount strings from the intent, parsed in getData for a new record.
	 */
	private String leftValue = "";
	private String rightValue = "";

	private String result = "";

	/**
	 * Taken from a loaded record; an update marks a stored record STORED only when this is
	 * non-null.
	 */
	private PumpingRecordResponse.PreservationStatus storeStatus = null;

	// 좌우 유축량용 class
	static class BottleEdit {
		/**
		 * Current amount in unit; null until the first setVal or setValByProgress, which init in
		 * this activity triggers through setValAndUnit right after BottleEdit.init.
		 */
		public Float val;
		public ImageView bottleImg;
		public TextView textView;
		public TextView seekbarTextView=null;

		public View upBtn;
		public View downBtn;
		/**
		 * Range and increment in the current unit; setValAndUnit replaces max and step, while min
		 * stays 0 for both units.
		 */
		public float step;
		public float min;
		public float max;

		/**
		 * Its max is the step count max / step set by setValAndUnit; setVal and setValByProgress
		 * convert between its progress and val.
		 */
		public VerticalSeekBar slider;
		public View sliderLayout;
		public View sliderPopup;

		/**
		 * Must be set through setValAndUnit before setVal or updateView run, because updateView
		 * formats the text with it.
		 */
		public Types.QuantityUnit unit;
		/**
		 * Called after every change made by setVal or setValByProgress; the activity gives both
		 * bottles one listener that recomputes the total.
		 */
		public OnBottleValueChangedListener listener;

		/**
		 * Defaults of 0 to 100 in steps of 5 hold only until setValAndUnit picks the range for a
		 * unit.
		 */
		BottleEdit() {
			this.min = 0;
			this.max = 100;
			this.step = 5;
		}

		/**
		 * Wires the bottle's own views, so every view field must be assigned first. Tapping the
		 * image or the amount opens the slider popup. The up and down buttons move one step,
		 * clamped to min and max. Dragging the slider sets the amount through setValByProgress.
		 */
		public void init(final Activity context) {
			// The popup starts hidden, and a tap on the surrounding layout closes it again.
			sliderLayout.setVisibility(View.GONE);
			sliderLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sliderLayout.setVisibility(View.GONE);
				}
			});
			// The empty listener makes the popup itself clickable, so a tap inside it is taken
			// there and does not reach sliderLayout, which would close it.
			sliderPopup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});


			// Places the slider at the current amount before showing it, with the same
			// value-to-position formula as setVal.
			OnClickListener showSlider = v -> {
				int up = Math.round(val /  (max - min) * slider.getMax());
				slider.setProgressAndThumb(up);
				sliderLayout.setVisibility(View.VISIBLE);
			};
			bottleImg.setOnClickListener(showSlider);
			textView.setOnClickListener(showSlider);

			upBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Example in ml: 325 + 5 gives 330, while 330 + 5 would give 335 and is
					// clamped to max 330.
					float up = val + step;
					if (up > max)
						up = max;
					setVal(up, context);
				}
			});
			downBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clamped at min, so the amount never goes below 0 through this button.
					float down = val - step;
					if (down < min)
						down = min;
					setVal(down, context);
				}
			});
			// Keeps a scrolling parent from taking over a vertical drag: interception is switched
			// off on press and back on at release, and the event still goes to the slider's own
			// handling before being marked consumed.
			slider.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							v.getParent().requestDisallowInterceptTouchEvent(true);
							break;
						case MotionEvent.ACTION_UP:
							v.getParent().requestDisallowInterceptTouchEvent(false);
							break;
					}
					v.onTouchEvent(event);
					return true;
				}
			});
			slider.setOnSeekBarChangeListener(
					new OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// fromUser is not checked, so any progress change that reaches this
							// listener sets the amount.
							setValByProgress(progress, context);
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
		}

		/**
		 * Stores the amount unchanged, so a value off the step grid or above max is kept as given;
		 * only the slider position and the bottle picture are clamped.
		 */
		public void setVal(float v, Activity context) {
			this.val = v;

			// Maps the value to a slider position on the basis that min is 0. For example, 165 mL
			// gives 165 / 330 × 66 = 33. An amount over max (a loaded record) shows a full bottle.
			int sliderStep = Math.min(Math.round(v /  (max - min) * slider.getMax()), slider.getMax());
			Log.d("Slider", String.format("setVal: %.1f, %d", v, sliderStep));
			updateView(context, sliderStep);

			// The listener runs last, after the views already show the new amount.
			if (listener != null)
				listener.onBottleValueChanged(this.val, this);
		}

		/**
		 * ml uses 0 to 330 in steps of 5, giving 330 / 5 = 66 slider positions; oz uses 0 to 10 in
		 * steps of 0.2, giving 50. Any unit other than UNIT_ML takes the oz range. The slider max
		 * is set before setVal so the amount is mapped onto the new scale.
		 */
		public void setValAndUnit(float v, Types.QuantityUnit unit, Activity context) {
			this.unit = unit;
			if (Types.QuantityUnit.UNIT_ML.equals(unit)){
				this.max = 330;
				this.step = 5;
			}else{
				this.max = 10;
				this.step = (float) 0.2;
			}
			slider.setMax((int) (this.max / this.step));

			setVal(v, context);
		}


		/**
		 * Turns a slider position back into an amount on the step grid. Example in ml with 66
		 * positions: progress 33 gives p = 0.5, steps = 66, round(33) = 33, so val = 330 × 33 / 66
		 * = 165. In oz, progress 25 of 50 gives 10 × 25 / 50 = 5.0.
		 */
		public void setValByProgress(int sliderStep, Activity context) {
			// Out-of-range positions are clamped to 0 and the slider max before the division.
			if (sliderStep > slider.getMax())
				sliderStep = slider.getMax();
			if (sliderStep < 0)
				sliderStep = 0;

			float p = (float)sliderStep / slider.getMax();
			// The step count is truncated to a whole number, e.g. 330 / 5 = 66.
			float steps = (int) ((max - min) / step);
			this.val = (max - min) * Math.round(p * steps) / steps + min;
			Log.d("Slider", String.format("setValByProgress: %.1f, %d", this.val, sliderStep));
			updateView(context, sliderStep);

			if (listener != null)
				listener.onBottleValueChanged(this.val, this);

		}

		/**
		 * Shows the formatted amount in both text views and picks one of 41 bottle frames by
		 * slider position, not by amount. Example: position 33 of 66 gives round(33 × 40 / 66) =
		 * 20. Both callers keep the position at most the slider max, so the index stays within 40.
		 */
		public void updateView(Activity context, int sliderStep) {
			String displayValue = this.unit.formatValue(Double.valueOf(this.val));
			this.textView.setText(displayValue);

			if (seekbarTextView != null)
				seekbarTextView.setText(this.unit.formatValue(Double.valueOf(this.val)));

			// 0~40 단계의 병 이미지
			int nFrame = (int)Math.round(sliderStep*40.0 / slider.getMax());
			// Frames 0 and 1 share the first picture, so the array has 41 entries for indexes 0 to
			// 40.
			int[] imgIds = new int[]{
					R.drawable.img_200ml_01,
					R.drawable.img_200ml_01,
					R.drawable.img_200ml_02,
					R.drawable.img_200ml_03,
					R.drawable.img_200ml_04,
					R.drawable.img_200ml_05,
					R.drawable.img_200ml_06,
					R.drawable.img_200ml_07,
					R.drawable.img_200ml_08,
					R.drawable.img_200ml_09,

					R.drawable.img_200ml_10,
					R.drawable.img_200ml_11,
					R.drawable.img_200ml_12,
					R.drawable.img_200ml_13,
					R.drawable.img_200ml_14,
					R.drawable.img_200ml_15,
					R.drawable.img_200ml_16,
					R.drawable.img_200ml_17,
					R.drawable.img_200ml_18,
					R.drawable.img_200ml_19,

					R.drawable.img_200ml_20,
					R.drawable.img_200ml_21,
					R.drawable.img_200ml_22,
					R.drawable.img_200ml_23,
					R.drawable.img_200ml_24,
					R.drawable.img_200ml_25,
					R.drawable.img_200ml_26,
					R.drawable.img_200ml_27,
					R.drawable.img_200ml_28,
					R.drawable.img_200ml_29,

					R.drawable.img_200ml_30,
					R.drawable.img_200ml_31,
					R.drawable.img_200ml_32,
					R.drawable.img_200ml_33,
					R.drawable.img_200ml_34,
					R.drawable.img_200ml_35,
					R.drawable.img_200ml_36,
					R.drawable.img_200ml_37,
					R.drawable.img_200ml_38,
					R.drawable.img_200ml_39,

					R.drawable.img_200ml_40,
			};
			bottleImg.setImageResource(imgIds[nFrame]);
		}
	}

	/**
	 * Lets the activity react to a change in either bottle; edit tells which one changed.
	 */
	interface OnBottleValueChangedListener {
		public void onBottleValueChanged(float val, BottleEdit edit);
	}

	/**
	 * Left and right amount controls built in init; their val fields feed totalSetting and the
	 * save request.
	 */
	BottleEdit leftBottleEdit;
	BottleEdit rightBottleEdit;


	/**
	 * Routes clicks by view id; the choice buttons and Save are registered here by listener(),
	 * while the date and time buttons get their own listeners in init.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tx_time:
				timePicker();
				break;
			case R.id.tx_date:
				datePicker();
				break;
			case R.id.btn_purpose_of_use_feed:
			case R.id.btn_purpose_of_use_store:
			case R.id.btn_purpose_of_use_discard:
				purposeOfUseSelect(v.getId());
				break;
			case R.id.place_breast_pump_home:
			case R.id.place_breast_pump_office:
			case R.id.place_breast_pump_etc:
				placeBreastPumpSelect(v.getId());
				break;
			case R.id.btn_condition_good:
			case R.id.btn_condition_normal:
			case R.id.btn_condition_bad:
				conditionSelect(v.getId());
				break;
			case R.id.btn_save:
				sendSave();
				break;
			default:
				break;
		}
	}

	/**
	 * Clears all three condition buttons, then selects the one matching resId and returns it. An
	 * unknown id leaves all three cleared and returns null, so at most one condition is selected
	 * at a time.
	 */
	@Nullable
	private Button conditionSelect(int resId){
		btnConditionGood.setSelected(false);
		btnConditionNormal.setSelected(false);
		btnConditionBad.setSelected(false);

		switch (resId){
			case R.id.btn_condition_good:
				btnConditionGood.setSelected(true);
				return btnConditionGood;
			case R.id.btn_condition_normal:
				btnConditionNormal.setSelected(true);
				return btnConditionNormal;
			case R.id.btn_condition_bad:
				btnConditionBad.setSelected(true);
				return btnConditionBad;
			default:
				return null;
		}
	}

	/**
	 * Feed and discard select their button at once and clear storeType. Store only opens a fridge
	 * or freezer dialog and returns the store button right away. The purpose buttons and storeType
	 * change only when one of the two dialog buttons is pressed.
	 */
	@Nullable
	private Button purposeOfUseSelect(int resId){
		Button button = null;
		switch (resId){
			case R.id.btn_purpose_of_use_feed:
				btnPurposeOfUseFeed.setSelected(false);
				btnPurposeOfUseStore.setSelected(false);
				btnPurposeOfUseDiscard.setSelected(false);
				btnPurposeOfUseFeed.setSelected(true);
				storeType = null;
				button = btnPurposeOfUseFeed;
				break;
			case R.id.btn_purpose_of_use_store:

					// A new dialog is built on each tap of the store button.
					ButtonDialog storeTypeSettingDialog = new ButtonDialog(RecordActivity.this);
					storeTypeSettingDialog.setOnBtnTopClicklistener(new ButtonDialog.OnBtnTopClicklistener() {
						@Override
						public void onBtnTopClick() {
							btnPurposeOfUseFeed.setSelected(false);
							btnPurposeOfUseStore.setSelected(false);
							btnPurposeOfUseDiscard.setSelected(false);
							btnPurposeOfUseStore.setSelected(true);
							storeType = PumpingRecordResponse.PreservationType.FRIDGE;

							storeTypeSettingDialog.dismiss();
						}
					});

					storeTypeSettingDialog.setOnBtnBottomClicklistener(new ButtonDialog.OnBtnBottomClicklistener() {
						@Override
						public void onBtnBottomClick() {
							btnPurposeOfUseFeed.setSelected(false);
							btnPurposeOfUseStore.setSelected(false);
							btnPurposeOfUseDiscard.setSelected(false);
							btnPurposeOfUseStore.setSelected(true);
							storeType = PumpingRecordResponse.PreservationType.FREEZER;
							storeTypeSettingDialog.dismiss();
						}
					});

					storeTypeSettingDialog.showBtnTwoDialog(getString(R.string.store), getString(R.string.fridge), getString(R.string.freezer));

				button = btnPurposeOfUseStore;
				break;
			case R.id.btn_purpose_of_use_discard:
				btnPurposeOfUseFeed.setSelected(false);
				btnPurposeOfUseStore.setSelected(false);
				btnPurposeOfUseDiscard.setSelected(false);
				btnPurposeOfUseDiscard.setSelected(true);
				storeType = null;
				button = btnPurposeOfUseDiscard;
				break;
			default:
				break;
		}
		return button;
	}

	/**
	 * Same single-choice pattern as conditionSelect, for the three place buttons.
	 */
	@Nullable
	private Button placeBreastPumpSelect(int resId){
		Button button = null;
		btnPlaceBreastPumpHome.setSelected(false);
		btnPlaceBreastPumpOffice.setSelected(false);
		btnPlaceBreastPumpEtc.setSelected(false);

		switch (resId){
			case R.id.place_breast_pump_home:
				btnPlaceBreastPumpHome.setSelected(true);
				button = btnPlaceBreastPumpHome;
				break;
			case R.id.place_breast_pump_office:
				btnPlaceBreastPumpOffice.setSelected(true);
				button = btnPlaceBreastPumpOffice;
				break;
			case R.id.place_breast_pump_etc:
				btnPlaceBreastPumpEtc.setSelected(true);
				button = btnPlaceBreastPumpEtc;
				break;
			default:
				break;
		}
		return button;
	}

	/**
	 * Time Picker
	 */
	private void timePicker(){
		// Opens a 24-hour time dialog at nowHour and nowMinute; on set, both fields are updated
		// and the text is zero-padded, so 9 and 5 give 09:05.
		TimePickerDialog timeDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int hour, int minute) {
				nowHour = hour;
				nowMinute = minute;
				String h = hour > 9 ? hour + "" : "0" + hour;
				String m = minute > 9 ? minute + "" : "0" + minute;

				String timeTxt = String.format("%s:%s", h, m);
				btnTime.setText(timeTxt);
			}
		}, nowHour, nowMinute, true);
		timeDialog.show();
	}

	/**
	 * Date Picker
	 */
	private void datePicker(){
		// Opens a date dialog at the now fields. The dialog counts months from 0, so nowMonth - 1
		// is passed in and month + 1 is stored back: March arrives as 2 and is kept as 3.
		DatePickerDialog dateDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker datePicker, int year, int month, int day) {
						// The now fields change before compareDate is checked, so they hold the
						// picked date even when the button text stays as it was.
						nowYear = year;
						nowMonth = month + 1;
						nowDay = day;

						String y = year <= 9 ? "0" + year : year + "";
						String m = (month + 1) > 9 ? (month + 1) + "" : "0" + (month + 1);
						String d = day > 9 ? day + "" : "0" + day;

						String dateTxt = String.format("%s.%s.%s", y, m, d);

						// compareDate receives the dialog's 0-based month; when it returns false
						// the button keeps its old text.
						if(!compareDate(year, month, day)) return;

						btnDate.setText(dateTxt);
					}
				}, nowYear, nowMonth -1, nowDay);
		dateDialog.show();
	}

	/**
	 *  화면 초기화
	 */
	@Override
	protected void init(){

		// Finds the views and builds both bottles, each starting at 0 in the user's saved unit. It
		// must run before listener() and getData(), which use these fields.
		super.init();

		topLeftBackTitle(getString(R.string.pumping_history_title));

		btnDate = findViewById(R.id.btnDate);
		btnTime = findViewById(R.id.btnTime);

		txMode = findViewById(R.id.tx_mode);
		txUsingTime = findViewById(R.id.tx_using_time);
		txtAmountLeft = findViewById(R.id.txtAmountLeft);
		txtAmountRight = findViewById(R.id.txtAmountRight);
		txTotal = findViewById(R.id.tx_total);
		txTotalUnit = findViewById(R.id.tx_total_unit);
		btnPurposeOfUseFeed = findViewById(R.id.btn_purpose_of_use_feed);
		btnPurposeOfUseStore = findViewById(R.id.btn_purpose_of_use_store);
		btnPurposeOfUseDiscard = findViewById(R.id.btn_purpose_of_use_discard);
		btnPlaceBreastPumpHome = findViewById(R.id.place_breast_pump_home);
		btnPlaceBreastPumpOffice = findViewById(R.id.place_breast_pump_office);
		btnPlaceBreastPumpEtc = findViewById(R.id.place_breast_pump_etc);
		btnConditionGood = findViewById(R.id.btn_condition_good);
		btnConditionNormal = findViewById(R.id.btn_condition_normal);
		btnConditionBad = findViewById(R.id.btn_condition_bad);
		editMemo = findViewById(R.id.edit_memo);



		leftBottleEdit = new BottleEdit();
		leftBottleEdit.bottleImg = findViewById(R.id.img_left_bottle);
		leftBottleEdit.upBtn = findViewById(R.id.btn_left_bottle_up);
		leftBottleEdit.downBtn = findViewById(R.id.btn_left_bottle_down);
		leftBottleEdit.slider = findViewById(R.id.seekbar_left);
		leftBottleEdit.sliderLayout = findViewById(R.id.seekbar_left_layout);
		leftBottleEdit.sliderPopup = findViewById(R.id.seekbar_left_popup);
		leftBottleEdit.textView = findViewById(R.id.txtAmountLeft);
		leftBottleEdit.seekbarTextView = findViewById(R.id.seekbar_left_text);
		leftBottleEdit.init(this);
		leftBottleEdit.setValAndUnit(0.f, userInfo.quantityUnit, RecordActivity.this);

		rightBottleEdit = new BottleEdit();
		rightBottleEdit.bottleImg = findViewById(R.id.img_right_bottle);
		rightBottleEdit.upBtn = findViewById(R.id.btn_right_bottle_up);
		rightBottleEdit.downBtn = findViewById(R.id.btn_right_bottle_down);
		rightBottleEdit.slider = findViewById(R.id.seekbar_right);
		rightBottleEdit.sliderLayout = findViewById(R.id.seekbar_right_layout);
		rightBottleEdit.sliderPopup = findViewById(R.id.seekbar_right_popup);
		rightBottleEdit.textView = findViewById(R.id.txtAmountRight);
		rightBottleEdit.seekbarTextView = findViewById(R.id.seekbar_right_text);
		rightBottleEdit.init(this);
		rightBottleEdit.setValAndUnit(0.f, userInfo.quantityUnit, RecordActivity.this);

		// Attached only after both bottles got their first value, so those initial setValAndUnit
		// calls do not run totalSetting while volumeType is still null.
		OnBottleValueChangedListener listener = new OnBottleValueChangedListener() {
			@Override
			public void onBottleValueChanged(float val, BottleEdit edit) {
				totalSetting();
			}
		};
		leftBottleEdit.listener = listener;
		rightBottleEdit.listener = listener;

		btnSave = findViewById(R.id.btn_save);
		btnSave.setVisibility(View.VISIBLE);

		level1 = findViewById(R.id.level_1);
		level2 = findViewById(R.id.level_2);
		level3 = findViewById(R.id.level_3);
		level4 = findViewById(R.id.level_4);
		level5 = findViewById(R.id.level_5);
		level6 = findViewById(R.id.level_6);



		btnDate.setText(Calendar.getInstance().get(Calendar.YEAR) + "-" + Calendar.getInstance().get(Calendar.MONTH) + "1-" + Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		// Seeds the picker fields with the current time; Calendar's 0-based month gets + 1 to
		// match nowMonth.
		nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		nowMinute = Calendar.getInstance().get(Calendar.MINUTE);
		nowYear = Calendar.getInstance().get(Calendar.YEAR);
		nowMonth = Calendar.getInstance().get(Calendar.MONTH)+1;
		nowDay= Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

		String h = nowHour > 9 ? nowHour + "" : "0" + nowHour;
		String m = nowMinute > 9 ? nowMinute + "" : "0" + nowMinute;

		String timeTxt = String.format("%s:%s", h, m);
		btnTime.setText(timeTxt);

		// Month and day are zero-padded to two digits, giving the yyyy.MM.dd text that sendSave
		// parses back.
		String y = nowYear + "";
		String me = nowMonth > 9 ? nowMonth+"" : "0" + nowMonth;
		String d = nowDay > 9 ? nowDay + "": "0" + nowDay;

		String dateTxt = String.format("%s.%s.%s", y, me, d);
		btnDate.setText(dateTxt);

		// This dialog opens at today's date rather than the now fields and reports through
		// dateListener, which only updates the button text; sendSave reads the date from that
		// text.
		btnDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				new DatePickerDialog(RecordActivity.this, dateListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		// The dialog shows a 12-hour clock, but timeListener writes 24-hour HH:mm text, the form
		// sendSave expects; nowHour and nowMinute are not changed here.
		btnTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar cal = Calendar.getInstance();
				new TimePickerDialog(RecordActivity.this, timeListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false).show();
			}
		});

		modeView = findViewById(R.id.mode_view);
		levelView = findViewById(R.id.level_view);


	}

	/**
	 * The close button and the back key both go through confirmFinishEditing instead of closing
	 * the screen directly.
	 */
	@Override
	protected void closeButtonClicked() {
		confirmFinishEditing();
	}

	@Override
	public void onBackPressed() {
		confirmFinishEditing();
	}

	/**
	 *  화면 초기화 - Intent 에서 값을 받아 온다. ( 기기 ID, 모드, 레벨, 유축기 사용시간 )
	 */
	private void getData(){

		// Reads the bundle that createIntent stored under bundle_key. Without a record id, the
		// screen is filled from the passed device values and amounts. With one, the record is
		// fetched and dataSetting fills the screen when it arrives. With no bundle at all, the
		// screen keeps what init set.
		Bundle bundle = getIntent().getBundleExtra("bundle_key");
		if (bundle != null ) {
			deviceId = bundle.getString(KEY_STRING_DEVICE_ID);
			mode = (DeviceModeType) bundle.getSerializable(KEY_SERIALIZABLE_MODE);


			// Level and duration are read as Serializable because setArguments stores them that
			// way, so either may come back null.
			level = (Integer) bundle.getSerializable(KEY_INTEGER_LEVEL);
			duration = (Integer) bundle.getSerializable(KEY_INTEGER_DURATION);

			int durationSec = duration != null? duration : 0;
			recordId = bundle.getString("bundle_record_id_key", null);

			// Missing amounts default to "0", giving parseDouble below a number to read.
			leftValue= bundle.getString("bundle_left_value_key", "0");
			rightValue= bundle.getString("bundle_right_value_key", "0");

			//레이아웃 설정
			if(recordId == null) {
				// Without a device, the mode and level rows are hidden and the usage time becomes
				// editable.
				if (deviceId == null) {
					setLayoutForNoDevice();
				}

				txMode.setText(Utils.getModeCodeText(getContext(), mode != null ? mode.id : 0));
				// Seconds are split into minutes and seconds, so 125 gives 2 and 5, each passed
				// through Utils.fill with width 2. With no duration but a device, the time text is
				// cleared.
				if (duration != null) {
					String strMins = Utils.fill(durationSec / 60, 2);
					String strSecs = Utils.fill(durationSec % 60, 2);
					txUsingTime.setText(String.format(getString(R.string.bottleCount), Utils.fill(strMins, 2), Utils.fill(strSecs, 2)));
				} else if (deviceId != null) {
					txUsingTime.setText(null);
				}

				setLevelIndicator(level != null ? level : 0);

				// On a first creation volumeType is still null here, so the user's saved unit is
				// used.
				if (volumeType == null) {
					volumeType = SharedPrefUtil.getUserInfo(getContext()).quantityUnit;
				}

				/**
				 *  수치 값을 지정된 유닛으로 환산.
				 */
				double dLeft = Double.parseDouble(leftValue);
				double dRight = Double.parseDouble(rightValue);

				leftBottleEdit.setValAndUnit((float) dLeft, volumeType, this);
				rightBottleEdit.setValAndUnit((float) dRight, volumeType, this);



				milkTotal = dLeft + dRight;
				// volumeMl is only set by onResume, which has not run yet, so volumeType decides: ml
				// shows a whole number, oz one decimal. This replaces the text that totalSetting wrote
				// during the bottle updates above.
				txTotal.setText(UNIT_ML.equals(volumeType) ?   "" + (int)milkTotal : String.format("%.1f", milkTotal));
			}else {

				// An existing record is shown from the server copy rather than from the bundle
				// values.
				sendInforOfBoard(recordId+"");
			}

		} //if (bundle != null)
	}


	/**
	 * Picks one of the slash-separated messages in the pumping_messages string, seeded from the
	 * clock; it is shown after a record that is not stored has been created.
	 */
	private String randomMessage(){
		String[] items = getString(R.string.pumping_messages).split("/");
		Random random = new Random();
		random.setSeed(System.currentTimeMillis());
		return items.length > 0 ? items[random.nextInt(items.length)] : "";
	}

	/**
	 *  기기가 없을 경우 화면 설정 - 모드, 레벨 표시 없앤다.
	 */
	private void setLayoutForNoDevice() {
		// For a record without a device: hides mode and level, and styles the usage time as a pink
		// button that opens the minute and second picker.
		modeView.setVisibility(View.GONE);
		levelView.setVisibility(View.GONE);

		txUsingTime.setBackgroundResource(R.drawable.btn_pink_selector);
		txUsingTime.setTextColor(Color.parseColor("#ffffff"));
		txUsingTime.setTypeface(Typeface.DEFAULT_BOLD);

		// A null duration becomes 0, so the text and the picker start from zero.
		if (duration == null ) {
			duration = 0;
			updateTimeValue(duration);
		}
		txUsingTime.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDurationPicker(getString(R.string.message_select));
			}
		});
	}

	/**
	 *  사용시간 표시
	 *  @param totalSeconds 전체 초
	 */
	private void updateTimeValue(int totalSeconds) {
		// Shows the text that UnitUtils.durationString builds from the total seconds.
		txUsingTime.setText(UnitUtils.durationString(totalSeconds));
	}

	/**
	 *  레벨 값 지정
	 *  @param level 레벨 값
	 */
	private void setLevelIndicator(int level) {
		// Colors bars 1 to level pink and the rest gray: level 3 lights three bars, 0 or less
		// lights none, and 6 or more lights all six.
		level1.setImageResource(level >= 1 ? R.drawable.bar_normal_pink : R.drawable.bar_normal_gray);
		level2.setImageResource(level >= 2 ? R.drawable.bar_normal_pink : R.drawable.bar_normal_gray);
		level3.setImageResource(level >= 3 ? R.drawable.bar_normal_pink : R.drawable.bar_normal_gray);
		level4.setImageResource(level >= 4 ? R.drawable.bar_normal_pink : R.drawable.bar_normal_gray);
		level5.setImageResource(level >= 5 ? R.drawable.bar_normal_pink : R.drawable.bar_normal_gray);
		level6.setImageResource(level >= 6 ? R.drawable.bar_normal_pink : R.drawable.bar_normal_gray);
	}


	/**
	 *  사용시간 분과 초 설정
	 *  @param title 다이얼로그 제목
	 */
	private void showDurationPicker(String title) {
		// Builds a minutes and seconds picker from the current duration, so 150 seconds opens at 2
		// and 30. Minutes run from 0 to 45 and seconds from 0 to 59. OK stores min × 60 + sec back
		// into duration, so 2 and 30 give 150 again; cancel changes nothing.
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		View recordTimePickerView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_time_picker, container, false);
		container.addView(recordTimePickerView);

		int  durationSec = duration != null ? duration : 0;

		int min = durationSec / 60;

		int second = durationSec % 60;

		final NumberPicker minPicker = recordTimePickerView.findViewById(R.id.min_picker);
		minPicker.setMinValue(0);
		minPicker.setMaxValue(45);
		// Blocking descendant focus keeps the pickers' text fields from taking focus, so values
		// are chosen by scrolling rather than typing.
		minPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		minPicker.setValue(min);
		minPicker.setWrapSelectorWheel(true);

		final NumberPicker secPicker = recordTimePickerView.findViewById(R.id.sec_picker);
		secPicker.setMinValue(0);
		secPicker.setMaxValue(59);
		secPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		secPicker.setValue(second);
		secPicker.setWrapSelectorWheel(true); // minvalue : 0, maxvalue : 10 - > ( 0, 1, 2 ... 9 , 10, 0, 1, 2, ...  )

		new AlertDialog.Builder(this).setTitle(title).setView(container)
				.setNegativeButton(getString(R.string.popup_btn_esc), null)
				.setPositiveButton(getString(R.string.popup_btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int min = minPicker.getValue();
						int sec = secPicker.getValue();
						duration = (min * 60) + sec;
						updateTimeValue(duration);
					}
				}).show();
	}

	/**
	 * Sends clicks on the nine choice buttons and Save to this activity's onClick; it must run
	 * after init has found them.
	 */
	private void listener(){
		btnPurposeOfUseFeed.setOnClickListener(this);
		btnPurposeOfUseStore.setOnClickListener(this);
		btnPurposeOfUseDiscard.setOnClickListener(this);
		btnPlaceBreastPumpHome.setOnClickListener(this);
		btnPlaceBreastPumpOffice.setOnClickListener(this);
		btnPlaceBreastPumpEtc.setOnClickListener(this);
		btnConditionGood.setOnClickListener(this);
		btnConditionNormal.setOnClickListener(this);
		btnConditionBad.setOnClickListener(this);

		btnSave.setOnClickListener(this);
	}

	/**
	 * The order matters: the layout is set before init looks up views, and getData runs last
	 * because it writes into the views and bottles that init prepared.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_record);
		setDrawerLayoutLock();

		init();

		listener();

		getData();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// onResume runs after onCreate, so the unit is taken again each time the screen comes to
		// the front: the one the bottles hold, the user's or the one dataSetting took from a
		// loaded record, so the total and Save keep to the amounts' unit.
		volumeType = leftBottleEdit.unit;
		volumeMl = volumeType.equals(UNIT_ML);

		txtAmountLeft.setTag(0);
		txtAmountRight.setTag(0);
		txTotalUnit.setText(getString(volumeType.equals(UNIT_OZ) ? R.string.oz : R.string.ml));
	}

	/**
	 * Fills the screen from a loaded record and copies its values into the fields that sendSave
	 * later sends. Null purpose, location and condition codes are looked up as 0, and a strength
	 * of 0 or less leaves level null.
	 */
	private void dataSetting(PumpingRecordResponse data){

		if (data.deviceMode != null) {
			mode = DeviceModeType.valueOf(data.deviceMode);
			txMode.setText(Utils.getModeCodeText(this, mode != null ? mode.id : 0));
		}
		int strength = data.deviceStrength != null ? data.deviceStrength : 0;
		Integer durationSec = data.durationSec;
		// The selections further down are made only when these lookups equal one of the listed
		// constants.
		PurposeType purpose = PurposeType.valueOf(data.purpose != null ? data.purpose : 0);
		LocationType location = LocationType.valueOf(data.location != null ? data.location : 0);
		HealthConditionType healthCondition = HealthConditionType.valueOf(data.healthCondition != null ? data.healthCondition : 0);
		String note = data.note;
		// The record time is formatted in fixed patterns, so each split below gives three parts.
		String date = data.datetime.toString(DateTimeFormat.forPattern("yyyy-MM-dd"));
		String time = data.datetime.toString(DateTimeFormat.forPattern("HH:mm:ss"));
		storeNumber = data.preservationNumber;

		// A loaded type or status replaces the field only when its code maps to a constant.
		if(data.preservationType != null) {
			PreservationType type = PreservationType.valueOf(data.preservationType);
			if (type != null) {
				storeType = type;
			}
		}

		if (data.preservationStatus != null){
			PreservationStatus status = PreservationStatus.valueOf(data.preservationStatus);
			if (status != null){
				storeStatus = status;
			}
		}

		duration = durationSec;

		String[] times = time.split(":");
		String[] dates = date.split("-");

		if(dates.length >= 3) {
			nowYear = Integer.parseInt(dates[0]);
			nowMonth = Integer.parseInt(dates[1]);
			nowDay = Integer.parseInt(dates[2]);
		}
		if(times.length >= 3) {
			nowHour = Integer.parseInt(times[0]);
			nowMinute = Integer.parseInt(times[1]);
		}

		deviceId = data.userDeviceId;
		if (deviceId == null) {
			setLayoutForNoDevice();
		}

		level = strength > 0 ? strength : null;

		if (durationSec != null) {
			String minutes = Utils.fill(durationSec / 60, 2);
			String seconds = Utils.fill(durationSec % 60, 2);
			txUsingTime.setText(String.format(getString(R.string.bottleCount), Utils.fill(minutes, 2), Utils.fill(seconds, 2)));
		}

		// Same bar coloring as setLevelIndicator, driven by the loaded strength.
		level1.setImageResource(strength >= 1 ? R.drawable.bar_normal_pink : R.drawable.bar_normal_gray);
		level2.setImageResource(strength >= 2 ? R.drawable.bar_normal_pink : R.drawable.bar_normal_gray);
		level3.setImageResource(strength >= 3 ? R.drawable.bar_normal_pink : R.drawable.bar_normal_gray);
		level4.setImageResource(strength >= 4 ? R.drawable.bar_normal_pink : R.drawable.bar_normal_gray);
		level5.setImageResource(strength >= 5 ? R.drawable.bar_normal_pink : R.drawable.bar_normal_gray);
		level6.setImageResource(strength >= 6 ? R.drawable.bar_normal_pink : R.drawable.bar_normal_gray);

		/** 펌핑노트 설정 **/
		editMemo.setText(note);
		// HH:mm:ss is cut to HH:mm, the form sendSave joins with the date.
		btnTime.setText(time.substring(0,5));
		btnDate.setText(Utils.toDateString(date, "yyyy-MM-dd","yyyy.MM.dd"));

		// Null amounts are replaced with "0" on the response itself, so parseFloat gets a number.
		if (data.quantityLeft == null)
			data.quantityLeft = "0";
		if (data.quantityRight == null)
			data.quantityRight = "0";
		// Both bottles take the record's unit, and since their listener is already attached, each
		// call also runs totalSetting.
		leftBottleEdit.setValAndUnit(Float.parseFloat(data.quantityLeft), Types.QuantityUnit.valueOf(data.quantityUnit), this);
		rightBottleEdit.setValAndUnit(Float.parseFloat(data.quantityRight), Types.QuantityUnit.valueOf(data.quantityUnit), this);

		// volumeType follows the record's unit, and totalSetting then recomputes the total with
		// it.
		volumeType = Types.QuantityUnit.valueOf(data.quantityUnit);
		txTotalUnit.setText(getString(volumeType.equals(UNIT_OZ) ? R.string.oz : R.string.ml));
		totalSetting();

		//종류
		if(PurposeType.FEEDING.equals(purpose)){
			btnPurposeOfUseFeed.setSelected(true);
		}

		if(PurposeType.STORAGE.equals(purpose)){
			btnPurposeOfUseStore.setSelected(true);
		}

		if(PurposeType.DISCARD.equals(purpose)){
			btnPurposeOfUseDiscard.setSelected(true);
		}

		//장소
		if(LocationType.HOME.equals(location)){
			placeBreastPumpSelect(R.id.place_breast_pump_home);
		}

		if(LocationType.OFFICE.equals(location)){
			placeBreastPumpSelect(R.id.place_breast_pump_office);
		}

		if(LocationType.OTHER.equals(location)){
			placeBreastPumpSelect(R.id.place_breast_pump_etc);
		}

		//컨디션
		if(HealthConditionType.GOOD.equals(healthCondition)){
			conditionSelect(R.id.btn_condition_good);
		}

		if(HealthConditionType.NORMAL.equals(healthCondition)){
			conditionSelect(R.id.btn_condition_normal);
		}

		if(HealthConditionType.BAD.equals(healthCondition)){
			conditionSelect(R.id.btn_condition_bad);
		}

	}


	/**
	 * Adds the two bottle amounts and shows the sum without a unit label, so 165 + 100 gives 265
	 * in ml; volumeType must be non-null when this runs.
	 */
	private void totalSetting() {
		float left = leftBottleEdit.val;
		float right = rightBottleEdit.val;
		milkTotal = left + right;
		txTotal.setText(volumeType.formatValueWOUnit(Double.valueOf(milkTotal)));
	}

	/**
	 *  유축 기록을 조회해 화면 설정
	 */
	private void sendInforOfBoard(String recordId){

		// Loads one record by id. On success dataSetting fills the screen; on error a non-empty
		// server message is shown as a toast and the screen keeps what init set.
		new APIManager(this).getPumpingRecord(recordId, new APIManager.ApiCallback<BaseResponse<PumpingRecordResponse>>() {
			@Override
			public void onError(String code, String message) {
				//유축 기록 보기 실패
				if(!StringUtils.isEmpty(message)){
					ToastUtils.showShort(message);
				}
			}

			@Override
			public void onSucceed(BaseResponse<PumpingRecordResponse> response) {
				dataSetting(response.data);
			}
		});

	}

	/**
	 *  디비 저장 전송
	 */
	private void sendSave(){

		// Collects the form and asks for confirmation before saving. Date and time are read back
		// from the button texts, so those must stay in yyyy.MM.dd and HH:mm; the date becomes
		// yyyy-MM-dd here.
		String date = Utils.toDateString(btnDate.getText().toString(), "yyyy.MM.dd","yyyy-MM-dd");
		String time = btnTime.getText().toString();
		String memo = editMemo.getText().toString();

		// Each choice group resolves through a chain in which a later button wins, so discard
		// beats store and store beats feed; with at most one button selected, the chain returns
		// that one, or null when none is.
		PurposeType p1 = btnPurposeOfUseFeed.isSelected() ? PurposeType.FEEDING : null;
		PurposeType p2 = btnPurposeOfUseStore.isSelected() ? PurposeType.STORAGE : p1;
		PurposeType p3 = btnPurposeOfUseDiscard.isSelected() ? PurposeType.DISCARD : p2;

		LocationType l1 = btnPlaceBreastPumpHome.isSelected() ? LocationType.HOME: null;
		LocationType l2 = btnPlaceBreastPumpOffice.isSelected() ? LocationType.OFFICE: l1;
		LocationType l3 = btnPlaceBreastPumpEtc.isSelected() ? LocationType.OTHER: l2;

		HealthConditionType h1 = btnConditionGood.isSelected() ? HealthConditionType.GOOD : null;
		HealthConditionType h2 = btnConditionNormal.isSelected() ? HealthConditionType.NORMAL : h1;
		HealthConditionType h3 = btnConditionBad.isSelected() ? HealthConditionType.BAD : h2;

		Log.d("storeType", storeNumber+"");

		// Saving is refused only when there is neither a purpose nor a storage type; place and
		// condition may stay null.
		if (storeType == null && p3 == null) {
			ToastUtils.showShort(getString(R.string.pumping_please_store));
			return;
		}

		// Date, time, memo and the choices are fixed now, while unit, mode, level, duration and
		// amounts are read when OK is pressed.
		final CommonDialog dialog = new CommonDialog(RecordActivity.this);
		dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
			@Override
			public void OnEscClick() {
				dialog.dismiss();
			}
		});

		dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
			@Override
			public void OnOkClick() {
				sendSave(recordId, volumeType, mode, level, date+" "+time, duration, Double.valueOf(leftBottleEdit.val), Double.valueOf(rightBottleEdit.val), p3, l3, h3, storeType, memo);
				dialog.dismiss();
			}
		});

		dialog.showDialog("", getString(R.string.save_content), getString(R.string.popup_btn_esc), getString(R.string.popup_btn_ok));

	}

	/**
	 *  유축기록 저장
	 *  @param recordId 유축 ID
	 *  @param unit 유축 단위
	 *  @param mode 유축기 모드
	 *  @param strength 유축기 강도
	 *  @param datetime 유축기 시간
	 *  @param durationSec 사용시간
	 *  @param left 왼쪽젖
	 *  @param right 오른쪽 젖
	 *  @param purpose 목적
	 *  @param location 장소
	 *  @param healthCondition 신체 상태
	 *  @param preservationType 보관 형태
	 *  @param note 노트
	 *
	 */

	private void sendSave(String recordId, QuantityUnit unit, DeviceModeType mode, Integer strength, String datetime, Integer durationSec, Double left, Double right, PurposeType purpose, LocationType location, HealthConditionType healthCondition, PreservationType preservationType, String note) {
		// Sends a create request when recordId is null and an update otherwise. datetime arrives
		// as yyyy-MM-dd HH:mm and is converted to a form with seconds and zone offset. Amounts are
		// sent as Double text, so 165 becomes 165.0.
		if (recordId == null) {
			PumpingRecordRequest.Create params = new PumpingRecordRequest.Create();
			params.datetime = DateTimeUtils.timeToTimeToString(datetime,"yyyy-MM-dd HH:mm","yyyy-MM-dd'T'HH:mm:ssZZ");
			params.createdDatetimeOnDevice =
					DateTimeUtils.getNowTimeToString("yyyy-MM-dd'T'HH:mm:ssZZ");
			params.deviceId = deviceId;
			params.deviceStrength = strength;
			if (mode != null) {
				params.deviceMode = mode.id;
			}
			params.durationSec = durationSec;
			params.quantityLeft = left.toString();
			params.quantityRight = right.toString();
			if (unit != null) {
				params.quantityUnit = unit.id;
			}
			if (purpose != null) {
				params.purpose = purpose.id;
			}
			if (location != null) {
				params.location = location.id;
			}
			if (healthCondition != null) {
				params.healthCondition = healthCondition.id;
			}
			params.note = note;
			// Storage marks the new record STORED and sends the fridge or freezer type; any other
			// purpose, or none, sends NOT_STORED.
			if (purpose != null && purpose.equals(PumpingRecordResponse.PurposeType.STORAGE)) {
				params.preservationStatus = PreservationStatus.STORED.id;

				if (preservationType != null) {
					params.preservationType = preservationType.id;
				}
			} else {
				params.preservationStatus = PreservationStatus.NOT_STORED.id;
			}
			new APIManager(this).createPumpingRecord(params, new APIManager.ApiCallback<BaseResponse>() {
				@Override
				public void onError(String code, String message) {
					//유축 기록 저장 실패
					if(!StringUtils.isEmpty(message)){
						ToastUtils.showShort(message);
					}
				}

				@Override
				public void onSucceed(BaseResponse response) {

					// A stored record asks for a store number before closing; otherwise a random
					// message is shown and the screen closes with result 1000.
					if (params.preservationStatus.equals(PreservationStatus.STORED.id)) {
						showStoreNumberSetting();

					} else {
						Toast.makeText(RecordActivity.this, randomMessage(), Toast.LENGTH_LONG).show();
						setResult(1000);
						finish();
					}
				}
			});
		} else {
			// The update request carries only the editable fields; device id, mode and strength
			// are not sent.
			PumpingRecordRequest.Update params = new PumpingRecordRequest.Update();
			params.datetime = DateTimeUtils.timeToTimeToString(datetime,"yyyy-MM-dd HH:mm","yyyy-MM-dd'T'HH:mm:ssZZ");
			params.durationSec = durationSec;
			params.quantityLeft = left.toString();
			params.quantityRight = right.toString();
			if (unit != null) {
				params.quantityUnit = unit.id;
			}
			if (purpose != null) {
				params.purpose = purpose.id;
			}
			if (location != null) {
				params.location = location.id;
			}
			if (healthCondition != null) {
				params.healthCondition = healthCondition.id;
			}
			params.note = note;
			// For storage the status is sent as STORED only when the loaded record had a status;
			// without one, no status is sent. Other purposes send NOT_STORED.
			if (purpose != null && purpose.equals(PumpingRecordResponse.PurposeType.STORAGE)) {
				if (storeStatus != null){
					storeStatus = PreservationStatus.STORED;
					params.preservationStatus = storeStatus.id;
				}
				if (preservationType != null) {
					params.preservationType = preservationType.id;
				}
			} else {
				params.preservationStatus = PreservationStatus.NOT_STORED.id;
			}
			new APIManager(RecordActivity.this).updatePumpingRecord(recordId, params, new APIManager.ApiCallback<BaseResponse>() {
				@Override
				public void onError(String code, String message) {
					//유축 기록 업데이트 실패
					if(!StringUtils.isEmpty(message)){
						ToastUtils.showShort(message);
					}
				}

				@Override
				public void onSucceed(BaseResponse response) {
					// A successful update closes the screen with the same result 1000 as a create.
					setResult(1000);
					finish();
				}
			});
		}
	}



	/**
	 * 냉장 or 냉동 번호 설정 후 리턴
	 */
	private void showStoreNumberSetting(){
		// Shown after a stored record is created; only the bottom button has a listener, and it
		// closes the dialog and the screen with result 1000.
		final ButtonDialog storeNumberSettingDialog = new ButtonDialog(RecordActivity.this);

		storeNumberSettingDialog.setOnBtnBottomClicklistener(() -> {
				storeNumberSettingDialog.dismiss();
				setResult(1000);
				finish();

		});

		String msg = getString(R.string.record_store_number);

		storeNumberSettingDialog.showStoreFridgeDialog("", msg);
	}

	/**
	 * Writes device id, mode, duration and level into args, creating a Bundle when args is null.
	 * Nulls are stored as they are, and getData reads them back as absent. The record id and
	 * amounts use other keys that getData reads separately.
	 */
	@NonNull
	public final static Bundle setArguments(@Nullable Bundle args, @Nullable String deviceId, @Nullable PumpingRecordResponse.DeviceModeType mode, @Nullable Integer duration, @Nullable Integer level) {
		if (args == null) {
			args = new Bundle();
		}
		args.putString(KEY_STRING_DEVICE_ID, deviceId);
		args.putSerializable(KEY_SERIALIZABLE_MODE, mode);
		args.putSerializable(KEY_INTEGER_DURATION, duration);
		args.putSerializable(KEY_INTEGER_LEVEL, level);
		return args;
	}

	/**
	 * Stores args under bundle_key, the key getData reads, so the two must change together.
	 */
	public static Intent createIntent(@NonNull Context context, @NonNull Bundle args) {
		Intent intent = new Intent(context, RecordActivity.class);
		intent.putExtra("bundle_key", args);
		return intent;
	}

	/**
	 * Locale.US keeps the digits ASCII so the text parses back in sendSave; the dialog's 0-based
	 * month gets + 1, and a false compareDate leaves the text as it was.
	 */
	private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
			String txt = String.format(Locale.US, "%4d.%02d.%02d", year, month + 1, dayOfMonth);

			if(!compareDate(year, month, dayOfMonth)) return;

			btnDate.setText(txt);
		}
	};

	/**
	 * Writes zero-padded 24-hour text whatever clock the dialog shows, so 21 and 5 give 21:05.
	 */
	private TimePickerDialog.OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String txt = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);
			btnTime.setText(txt);
		}
	};

	/**
	 * The same views as the bottles' textView fields; onResume tags both with 0.
	 */
	private TextView txtAmountLeft, txtAmountRight;
}
