package com.beldanix.app.swtch.activity.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Settings;
import com.beldanix.app.swtch.activity.gallery.GalleryEditActivity;
import com.beldanix.app.swtch.common.Constants;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.utils.ActivityListHolder;
import com.beldanix.app.swtch.utils.CaptureShareUtil;
import com.beldanix.app.swtch.utils.LocalFileUtil;
import com.beldanix.app.swtch.utils.LocaleHelper;
import com.beldanix.app.swtch.utils.ProgressDialogUtil2;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.Utils;
import com.beldanix.app.swtch.widget.GImageView;
import com.beldanix.app.swtch.widget.PigeonDrawerLayout;
import com.beldanix.app.swtch.widget.RoundRectImageView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.jdeferred.Promise;

/**
 * Implements DrawerLayout.DrawerListener so init can register this activity on the drawer; the
 * four callbacks below do nothing here and can be overridden.
 */
public class BaseActivity extends GAActivity implements DrawerLayout.DrawerListener
{
	/**
	 * Holds the photo slots img_baby_1 to img_baby_4 in that order, skipping any id absent from
	 * the current layout; addImgList fills them and onResume only calls it when at least one slot
	 * exists.
	 */
	protected ArrayList<GImageView> photoView = null;
	public static float scale = 1.0f;
	private TextView txtCycle = null;
	private static String TAG = BaseActivity.class.getSimpleName();
	private LinearLayout viewRight;
	private LinearLayout viewBabyInfo = null;
	public ArrayList<Activity> actArr;
	public Activity actMain;

	protected int REQUEST_CROP = 72;

	private PigeonDrawerLayout drawerLayout = null;
	private FrameLayout titleLayout = null;
	private ImageButton btnTopMenu = null;
	private ImageButton btnTopBack = null;
	private ImageButton btnTopChart = null;
	private ImageButton btnTopHistory = null;
	private TextView txtGalleryBtn;
	private ImageButton btnTopGallery = null;
	private ImageButton btnTopDelete = null;
	private ImageButton btnTopSubMenu = null;
	private ImageButton btnTopPencil = null;
	private ImageButton btnTopX = null;
	private ImageButton btnDelete = null;
	private ImageButton btnShare = null;
	private ImageButton btnLogin;


	private Button btnTopDate = null;

	private LinearLayout topCenterTitleLayout = null;
	private LinearLayout topLeftTitleLayout = null;
	private ImageView ivTopCenterTitleIcon = null;
	private TextView txTopCenterTitle = null;
	private TextView txTopLeftTitle = null;
	private FrameLayout logoutLayout = null;
	private TextView txtBabyNickname = null;

	/**
	 * Set to this in onCreate before anything else runs; CheckTypesTask and confirmFinishEditing
	 * build their dialogs from it, so replacing it with setContext changes where they attach.
	 */
	private Context context;

	protected SharedPrefUtil.UserInfo userInfo = null;

	private View playSlideshowBtn;

	/**
	 * Must run after setContentView, since several ids live in the screen layout inflated into
	 * layout_activity; lookups here search the combined base and screen hierarchy.
	 */
	protected void init(){
		drawerLayout = findViewById(R.id.drawer_layout);
		titleLayout = findViewById(R.id.title_layout);

		btnTopGallery = findViewById(R.id.btnTopGallery);
		viewRight = findViewById(R.id.viewRight);
		viewBabyInfo = findViewById(R.id.viewBabyInfo);
		btnTopMenu = findViewById(R.id.btn_top_menu);
		txTopCenterTitle = findViewById(R.id.tx_top_center_title);
		ivTopCenterTitleIcon = findViewById(R.id.iv_top_center_title_icon);
		topCenterTitleLayout = findViewById(R.id.top_center_title_layout);
		topLeftTitleLayout = findViewById(R.id.top_back_left_title_layout);
		btnTopBack = findViewById(R.id.btn_top_back);
		txTopLeftTitle = findViewById(R.id.top_left_title);
		btnTopChart = findViewById(R.id.btn_top_chart);
		btnTopHistory = findViewById(R.id.btn_top_history);
		btnTopDate = findViewById(R.id.btn_top_date);
		btnTopDelete = findViewById(R.id.btn_top_delete);
		btnTopSubMenu = findViewById(R.id.btn_top_sub_menu);
		btnTopPencil = findViewById(R.id.btn_top_pencil);
		btnTopX = findViewById(R.id.btn_top_x);
		btnDelete = findViewById(R.id.btnDelete);
		btnShare = findViewById(R.id.btnShare);
		// drawer_layout must exist in the combined layout, because it is dereferenced here without
		// a null check.
		drawerLayout.setDrawerListener(this);
		txtGalleryBtn = findViewById(R.id.txt_gallery_btn);
		txtBabyNickname = findViewById(R.id.txtBabyNickname);
		txtCycle = findViewById(R.id.txtBabyCycle);

		// A fresh list on every call, so calling init again discards the previously collected
		// slots.
		photoView = new ArrayList<>();

		GImageView photo =  findViewById(R.id.img_baby_1);

		if(photo != null) {
			photoView.add(photo);
		}

		photo =  findViewById(R.id.img_baby_2);
		if(photo != null) {
			photoView.add(photo);
		}

		photo =  findViewById(R.id.img_baby_3);
		if(photo != null) {
			photoView.add(photo);
		}

		photo =  findViewById(R.id.img_baby_4);
		if(photo != null) {
			photoView.add(photo);
		}

		playSlideshowBtn = findViewById(R.id.playSlideshowBtn);

		// Hiding comes first so each screen starts from an empty title bar and then opts in
		// through the topBtn* helpers; topVisibleGone has no null checks, so all ten controls it
		// touches must be present.
		topVisibleGone();
		baseListener();
		setBabyIcon();
	}
	/**
	 * Both buttons share topOnclickListener, which dispatches on the clicked view's id; either
	 * button may be missing from a layout.
	 */
	private void baseListener(){
		if(btnTopMenu != null){
			btnTopMenu.setOnClickListener(topOnclickListener);
		}

		if(btnTopBack != null){
			btnTopBack.setOnClickListener(topOnclickListener);
		}
	}

	/**
	 * Returns early, leaving the icon's visibility as the layout set it, when there is no
	 * baby_icon frame or no current baby; otherwise shows the frame, hides its text label and
	 * loads the image file kept for babyId in the "baby" folder, falling back to baby_default when
	 * getReadFile returns null.
	 */
	protected void setBabyIcon() {

		FrameLayout babyIcon = findViewById(R.id.baby_icon);
		if(babyIcon == null) {
			return;
		}
		SharedPrefUtil.BabyInfo currentBabyInfo = SharedPrefUtil.getCurrentBabyInfo(this);
		if(currentBabyInfo == null) {
			return;
		}
		babyIcon.setVisibility(View.VISIBLE);
		TextView textView = babyIcon.findViewById(R.id.baby_icon_text);
		textView.setVisibility(View.GONE);
		RoundRectImageView imageView = babyIcon.findViewById(R.id.image_view);
		File babyImage = LocalFileUtil.getReadFile(this, "baby",
				currentBabyInfo.babyId);
		if(babyImage != null) {
			Drawable drawable = Drawable.createFromPath(babyImage.getAbsolutePath());
			if(imageView != null) {
				imageView.setImageDrawable(drawable);
			}
		} else {
			if(imageView != null) {
				imageView.setImageResource(R.drawable.baby_default);
			}
		}
	}

	/**
	 * Runs on every onResume; when the language of the current configuration differs from the
	 * preferences_default string, that language code is passed to LocaleHelper.setLocale with the
	 * stored context.
	 */
	private void checkLanguage(){
		Locale locale = getResources().getConfiguration().locale;
		String languageCode = locale.getLanguage();

		if(!languageCode.equals(this.getString(R.string.preferences_default))){
			LocaleHelper.setLocale(getContext(), languageCode);
		}
	}
	/**
	 * Closes the drawer for whichever view this listener is attached to, regardless of which view
	 * was clicked.
	 */
	private View.OnClickListener sideOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			drawerLayout.closeDrawer();
		}
	};
	/**
	 * Back goes through closeButtonClicked so subclasses can override it; menu hides the keyboard
	 * and then toggles the drawer.
	 */
	private View.OnClickListener topOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			int cId = v.getId();
			if (cId == R.id.btn_top_back) {
				closeButtonClicked();
			} else if (cId == R.id.btn_top_menu) {
				setBtnTopMenuClick();
			}
		}
	};
	/**
	 * Default back-button behaviour just finishes the activity; subclasses override this to
	 * confirm or save first.
	 */
	protected void closeButtonClicked(){
		finish();
	}
	public void setBtnTopMenuClick(){
		hideKeyBoard();
		drawerLayout.sideMenuToggle();
	}
	/**
	 * LOCK_MODE_LOCKED_CLOSED keeps the drawer shut against user swipes; null-guarded so layouts
	 * without a drawer are fine.
	 */
	public void setDrawerLayoutLock(){
		if(drawerLayout != null) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}
	/**
	 * Resets the title bar to empty; the back button, the gallery buttons and the share button are
	 * not touched, so they keep whatever visibility the layout gives them.
	 */
	private void topVisibleGone(){
		btnTopMenu.setVisibility(View.GONE);
		topCenterTitleLayout.setVisibility(View.GONE);
		topLeftTitleLayout.setVisibility(View.GONE);
		btnTopChart.setVisibility(View.GONE);
		btnTopHistory.setVisibility(View.GONE);
		btnTopDate.setVisibility(View.GONE);
		btnTopDelete.setVisibility(View.GONE);
		btnTopSubMenu.setVisibility(View.GONE);
		btnTopPencil.setVisibility(View.GONE);
		btnTopX.setVisibility(View.GONE);

	}
	public void btnTopMenuVisible(){
		if(btnTopMenu != null){
			btnTopMenu.setVisibility(View.VISIBLE);
		}
	}
	public void btnTopMenuGone(){
		btnTopMenu.setVisibility(View.GONE);
	}
	/**
	 * Changes btnDelete; mode 1 sets the close icon and mode 2 the delete icon without touching
	 * visibility, while any other mode value both makes it visible and sets the close icon.
	 */
	public void btnTopDeleteVisible(int mode){
		if(mode==1){
			btnDelete.setBackgroundResource(R.drawable.btn_gallery_close);
		} else if(mode == 2) {
			btnDelete.setBackgroundResource(R.drawable.btn_gallery_delete);
		} else {
			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setBackgroundResource(R.drawable.btn_gallery_close);
		}
	}
	/**
	 * Does nothing unless Settings.appLocation is LOCATION_CH; the share button is shown only when
	 * it and the capture view exist, and titleview is passed on even if findViewById returned
	 * null.
	 */
	public void btnTopShareVisible(int captureId,int titleId){
		if (Settings.appLocation == Types.Location.LOCATION_CH) {

			View captureview = findViewById(captureId);
			View titleview = findViewById(titleId);
			if (btnShare != null && captureview != null) {
				btnShare.setVisibility(View.VISIBLE);
				btnShare.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CaptureShareUtil.share(BaseActivity.this, captureview, titleview);
					}
				});
			}
		}
	}
	/**
	 * Like each topBtn* helper below, makes one title control visible and returns it so the caller
	 * can attach its own click listener; all of them assume init has run.
	 */
	public TextView topBtnGallery(){
		txtGalleryBtn.setVisibility(View.VISIBLE);
		return txtGalleryBtn;
	}
	public ImageButton topBtnViewGallery(){
		btnTopGallery.setVisibility(View.VISIBLE);
		return btnTopGallery;
	}

	public ImageButton topBtnChart(){
		btnTopChart.setVisibility(View.VISIBLE);
		return btnTopChart;
	}
	public ImageButton topBtnHistory(){
		btnTopHistory.setVisibility(View.VISIBLE);
		return btnTopHistory;
	}
	/**
	 * The given text replaces the date label each time; the same Button is returned for a click
	 * listener.
	 */
	public Button topBtnDate(String date){
		btnTopDate.setVisibility(View.VISIBLE);
		btnTopDate.setText(date);
		return btnTopDate;
	}
	public ImageButton topBtnDelete(){
		btnTopDelete.setVisibility(View.VISIBLE);
		return btnTopDelete;
	}
	public ImageButton topBtnSubMenu(){
		btnTopSubMenu.setVisibility(View.VISIBLE);
		return btnTopSubMenu;
	}
	public ImageButton topBtnPencil(){
		btnTopPencil.setVisibility(View.VISIBLE);
		return btnTopPencil;
	}
	public ImageButton topBtnX(){
		btnTopX.setVisibility(View.VISIBLE);
		return btnTopX;
	}

	/**
	 * The layout is shown even when both arguments are empty; text changes only when Utils.isNull
	 * rejects sTitle, and the icon only when iRCIcon is above zero, so passing 0 keeps the current
	 * icon.
	 */
	public void topCenterTitle(int iRCIcon,String sTitle){
		topCenterTitleLayout.setVisibility(View.VISIBLE);
		if(!Utils.isNull(sTitle)){
			topCenterTitleLayout.setVisibility(View.VISIBLE);
			txTopCenterTitle.setText(sTitle);
		}
		if(iRCIcon>0){
			ivTopCenterTitleIcon.setImageResource(iRCIcon);
		}
	}
	/**
	 * Resolves a string resource id through getString before setting it as the centre title.
	 */
	public void topCenterTitleString(int rsTitle){
		topCenterTitleLayout.setVisibility(View.VISIBLE);
		topCenterTitleLayout.setVisibility(View.VISIBLE);
		txTopCenterTitle.setText(""+getString(rsTitle));
	}
	public void topCenterTitleGone(){
		topCenterTitleLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the left title layout; a null-like title keeps the previous text.
	 */
	public void topLeftBackTitle(String sTitle){
		topLeftTitleLayout.setVisibility(View.VISIBLE);
		if(!Utils.isNull(sTitle)){
			txTopLeftTitle.setText(sTitle);
		}
	}
	public void topLeftBackTitleGone(){
		topLeftTitleLayout.setVisibility(View.GONE);
	}





	/**
	 * Empties the given container and moves viewBabyInfo into it; ViewGroup.addView requires
	 * viewBabyInfo to have no parent at that moment, or it throws IllegalStateException.
	 */
	public LinearLayout topAddBabyInfo(LinearLayout view) {
		view.removeAllViews();
		view.addView(viewBabyInfo);
		return view;
	}

	public void hideKeyBoard() {
		// 포커스의 존재유무에 따라 키보드 처리
		View view = getCurrentFocus();
		if(view != null){
			// The window token of the focused view tells the input method which window's keyboard
			// to close; with nothing focused there is nothing to hide.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}



	/**
	 * Whole values print without a fraction and others use Double's own text, e.g. 3.0 gives "3"
	 * and 2.5 gives "2.5"; the long cast is what tests for a whole number.
	 */
	public static String fmt(double d) {
		return (d == (long) d) ? String.format("%d", (long) d)
				: String.format("%s", d);
	}

	/**
	 * Parses num as an int and adds i, e.g. ("7", 2) gives "9"; text that isn't an integer throws
	 * NumberFormatException, and decrease below works the same way with subtraction.
	 */
	public String increase(String num, int i) {
		return (Integer.valueOf(num) + i) + "";
	}

	public String decrease(String num, int i) {
		return (Integer.valueOf(num) - i) + "";
	}

	/**
	 * Reads the digits after the decimal point of the value's text as an integer; if any are
	 * non-zero the value is scaled by ten and truncated, e.g. 2.5 gives 25 and 3.0 gives 3, while
	 * 2.05 reads "05" as 5 and gives (int) 20.5, which is 20.
	 */
	protected int valueChange(double value) {
		String valueString = value + "";

		// 소숫점 자리 값이 0보다 크면 카운트
		if (Integer.parseInt(valueString.split("\\.")[1]) > 0) {
			return (int) (value * 10);
		} else {
			return (int) value;
		}
	}

	/**
	 * Expects a zero-based month, as Calendar uses, and adds one before building a yyyyMMdd number
	 * for both today and the target; returns true when today is on or after the target, e.g. month
	 * 4 and day 7 become "0507" after the year.
	 */
	public boolean compareDate(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date currentDate = new Date(calendar.getTimeInMillis());
		int currentYear = getDateValue(currentDate, "yyyy");
		int currentMonth = getDateValue(currentDate, "MM");
		int currentDay = getDateValue(currentDate, "dd");

		// Utils.fill pads month and day to two digits so the concatenated numbers compare in
		// calendar order.
		String currentYearMonthDay = currentYear + Utils.fill(currentMonth, 2) + Utils.fill(currentDay, 2);
		month +=1;
		String targetYearMonthDay = year + Utils.fill(month, 2) + Utils.fill(day, 2);


		Log.d("DateVsCurrent", currentYearMonthDay + "/" + targetYearMonthDay);

		return Integer.valueOf(currentYearMonthDay) >= Integer.valueOf(targetYearMonthDay);
	}

	/**
	 * Formats the date with a pattern such as "MM" and parses the text to an int, so May gives 5;
	 * only numeric patterns are valid here.
	 */
	private int getDateValue(Date date, String type) {
		return Integer.parseInt((String) DateFormat.format(type, date));
	}

	/**
	 * Walks the whole view tree recursively and gives every view a touch listener that hides the
	 * keyboard; returning false lets the touch reach the view's normal handling, though any touch
	 * listener set earlier is replaced.
	 */
	public void setupUI(View v) {
		// Set up touch listener to hide keyboard.
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyBoard();
				return false;
			}
		});
		if(v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View innerView = ((ViewGroup) v).getChildAt(i);
				setupUI(innerView);
			}
		}
	}

	/**
	 * Performs the same steps as hideKeyBoard.
	 */
	public void hideKeysBoard(){
		// 포커스의 존재유무에 따라 키보드 처리
		InputMethodManager imm;
		View view = this.getCurrentFocus();
		if(view != null){
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * The dialog is built from the context field; OK finishes the activity and then dismisses the
	 * dialog, while cancel only dismisses it.
	 */
	protected void confirmFinishEditing() {
		// 팝업 메세지
		AlertDialog.Builder builder = ProgressDialogUtil2.makeAlertDialog(
				context, null, getString(R.string.confirm_finish_editing));
		builder.setPositiveButton(getString(R.string.button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// ok 버튼 클릭시
						finish();
						dialog.dismiss();
					}
				});
		builder.setNegativeButton(getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// cancel 버튼 클릭시
						dialog.dismiss();
					}
				});
		builder.show();
	}


	/**
	 * mode picks the operation and intRes its result; a positive intRes shows that mode's success
	 * toast, and zero or below is handed to popUpSetting, except mode 4, which shows the QR code
	 * message for any failure. An unknown mode always goes to popUpSetting, so a positive result
	 * there shows nothing, e.g. (ctx, 5, 99) is silent while (ctx, -1001, 1) shows the duplicate
	 * email message.
	 */
	public static void translatePopup(Context context, int intRes, int mode) {
		switch (mode) {
			case 1:// 회원가입
				if (intRes > 0) {
					Toast.makeText(context, ""+context.getString(R.string.registration_success), Toast.LENGTH_SHORT).show();
				} else {
					popUpSetting(context, intRes);
				}
				break;
			case 2:// 로그인
				if (intRes > 0) {
					Toast.makeText(context, "" +context.getString(R.string.you_are_signed_in), Toast.LENGTH_SHORT).show();
				} else {
					popUpSetting(context, intRes);
				}
				break;
			case 3:// 비밀번호 재설정
				if (intRes > 0) {
					Toast.makeText(context, ""+context.getString(R.string.sent_to_registered_email), Toast.LENGTH_SHORT).show();
				} else {
					popUpSetting(context, intRes);
				}
				break;
			case 4:// 가족 인증번호 승인
				if (intRes > 0) {
					Toast.makeText(context, ""+context.getString(R.string.certified), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(context, ""+context.getString(R.string.please_check_the_qr_code), Toast.LENGTH_SHORT).show();
				}
				break;
			case 5: // 가족목록 가족정보 수정
				if (intRes > 0) {
					Toast.makeText(context, ""+context.getString(R.string.saving), Toast.LENGTH_SHORT).show();
				} else {
					popUpSetting(context, intRes);
				}
				break;
			case 6: // 가족목록 가족 삭제
				if (intRes > 0) {
					Toast.makeText(context, ""+context.getString(R.string.removed), Toast.LENGTH_SHORT).show();
				} else {
					popUpSetting(context, intRes);
				}
				break;
			case 7: // 아기 갤러리에서 사진 대표사진 설정
				if (intRes > 0) {
					Toast.makeText(context, ""+context.getString(R.string.designated_as_the_main_image), Toast.LENGTH_SHORT).show();
				} else {
					popUpSetting(context,intRes);
				}
				break;
			case 8: // 아기 갤러리에서 사진 삭제
				if (intRes > 0) {
					Toast.makeText(context, ""+context.getString(R.string.removed), Toast.LENGTH_SHORT).show();
				} else {
					popUpSetting(context,intRes);
				}
				break;
			case 9: // 아기 갤러리에서 닉네임 수정
				if (intRes > 0) {
					Toast.makeText(context, ""+context.getString(R.string.changed), Toast.LENGTH_SHORT).show();
				} else {
					popUpSetting(context,intRes);
				}
				break;
			default:
				popUpSetting(context, intRes);
				break;
		}
	}

	/**
	 * Maps each listed negative code to one toast, with several codes sharing the
	 * unregistered_email message; any other value, including zero and positives, shows nothing.
	 */
	public static void popUpSetting(Context context, int iStatus) {
		if (iStatus == -1000) {
			Toast.makeText(context,context.getString(R.string.no_matches_information), Toast.LENGTH_SHORT).show();
		} else if (iStatus == -1001) {
			Toast.makeText(context,context.getString(R.string.you_have_duplicate_emails__please_enter_another_email), Toast.LENGTH_SHORT).show();
		} else if (iStatus == -1002) {
			// 회원 탈퇴자
			Toast.makeText(context,context.getString(R.string.you_are_an_unsubscribed_member), Toast.LENGTH_SHORT).show();
		} else if (iStatus == -9999) {
			Toast.makeText(context, context.getString(R.string.please_contact_service_center), Toast.LENGTH_SHORT).show();
		} else if (iStatus == -9998) {
			Toast.makeText(context, context.getString(R.string.unregistered_email), Toast.LENGTH_SHORT).show();
		} else if (iStatus == -9000) {
			Toast.makeText(context, context.getString(R.string.unregistered_email), Toast.LENGTH_SHORT).show();
		} else if (iStatus == -9002) {
			Toast.makeText(context, context.getString(R.string.unregistered_email), Toast.LENGTH_SHORT).show();
		} else if (iStatus == -9003) {
			Toast.makeText(context, context.getString(R.string.unregistered_email), Toast.LENGTH_SHORT).show();
		} else if (iStatus == -1111) {
			Toast.makeText(context,context.getString(R.string.please_check_the_qr_code), Toast.LENGTH_SHORT).show();
		} else if (iStatus == -1003) {
			Toast.makeText(context,context.getString(R.string.the_current_password_is_invalid), Toast.LENGTH_SHORT).show();
		} else if (iStatus == -1004) {
			Toast.makeText(context,context.getString(R.string.same_as_current_password), Toast.LENGTH_SHORT).show();
		} else if (iStatus == -1919) {
			Toast.makeText(context, context.getString(R.string.unregistered_email), Toast.LENGTH_SHORT).show();
		} else if (iStatus == -1818) {
			Toast.makeText(context, context.getString(R.string.wrong_password), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDrawerOpened(View drawerView) {
	}
	@Override
	public void onDrawerClosed(View drawerView) {
	}
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {
	}
	@Override
	public void onDrawerStateChanged(int newState) {

	}
	/** 갤러리 */
	protected void addImgList() {
		// Takes the random photo names from the stored photo data and fills the slots in order,
		// e.g. two photos and four slots give two pictures and two empty slots; a filled slot
		// opens the slideshow on click and an empty one gets the empty background and opens
		// GalleryEditActivity. Listeners are reassigned on every call from onResume.
		Log.d("PhotoGallery", "BaseActivity#addImgList called");

		ArrayList<String> photos = SharedPrefUtil.getPhotoData(this).getRandomPhotos();
		for(int loop=0;loop<photoView.size();loop++){
			if(loop < photos.size()){
				String photo =  photos.get(loop);
				String photono = photos.indexOf(photo) + "";
				File photoFile = LocalFileUtil.getFile(this,
						"gallery", photo);
				String imagePath = photoFile.getAbsolutePath();
				Log.d("gallery imagePath: ", imagePath);

				// Each image comes from the file with that name in the local "gallery" folder.
				Drawable d = Drawable.createFromPath(imagePath);

				photoView.get(loop).setImageDrawable(d);
				photoView.get(loop).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(photos.size() > 0) {
							moveActivity(PlaySlideshowActivity.class, null);
						}
					}
				});

			}else{
				photoView.get(loop).setImageDrawable(null);
				photoView.get(loop).setBackgroundResource(R.drawable.baby_empty_photo);
				photoView.get(loop).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						moveActivity(GalleryEditActivity.class, null);
					}
				});

			}

		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The same Constants.LogOut value must match both the request code and the result code
		// before this screen finishes.
		if (requestCode == Constants.LogOut
				&& resultCode == Constants.LogOut) {

			finish();

		}
	}
	@Override
	public void onBackPressed() {
		// An open drawer absorbs the back press; otherwise the activity finishes with the
		// transition animation turned off.
		if (drawerLayout.isDrawerOpen()) {
			drawerLayout.closeDrawer();
		} else {
			finish();
			this.overridePendingTransition(0, 0);
			super.onBackPressed();
		}
	}
	/**
	 * The ProgressDialog is built when the task is constructed from getContext(), so the context
	 * field must already be set, which onCreate does. The spinner shows before the background work
	 * and is dismissed after it; dismiss lets a caller close it sooner.
	 */
	public class CheckTypesTask extends AsyncTask<Void, Void, Void> {
		ProgressDialog asyncDialog = new ProgressDialog(getContext());

		public void dismiss(){
			this.asyncDialog.dismiss();

		}

		@Override
		protected void onPreExecute() {
			asyncDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			asyncDialog.setMessage(getString(R.string.connecting));
			// show dialog
			asyncDialog.show();
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Five sleeps of 3500 ms keep the spinner for about 17.5 seconds; an interrupt stops
			// the wait early.
			for (int i = 0; i < 5; i++) {
				try {
					Thread.sleep(3500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}

			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			asyncDialog.dismiss();

			super.onPostExecute(result);
		}

	}

	/**
	 * Same alert with no action after OK.
	 */
	protected void showAlert(@Nullable String title, @Nullable String message) {
		showAlert(title, message, null);
	}

	protected void showAlert(@Nullable String title, @Nullable String message, @Nullable Runnable okCallback) {
		// Showing a dialog on an activity that is finishing or destroyed fails because its window
		// is gone, so the alert is skipped in that case.
		if(!isFinishing() && !isDestroyed()) {
			final CommonDialog dialog = new CommonDialog(this);
			// The dialog is dismissed before okCallback runs; a null callback just closes it.
			dialog.setOnOkClickListener(() -> {
				dialog.dismiss();
				if(okCallback != null) {
					okCallback.run();
				}
			});
			dialog.showDialog(title, message, null, this.getString(R.string.popup_btn_ok));
		}
	}

	/**
	 * One dialog shared by every concurrent showProgressDialog call; created lazily and kept for
	 * the activity's lifetime.
	 */
	private SharedProgressDialog mProgressDialog = null;

	/**
	 * mCount is the number of promises still pending on this dialog; mMessages queues their
	 * messages, and the head of the queue is the text on screen.
	 */
	private class SharedProgressDialog extends ProgressDialog {
		private int mCount = 0;
		private final List<String> mMessages = new ArrayList<>();

		public SharedProgressDialog(Context context) {
			super(context);
		}

		/**
		 * Only the first message added to an empty queue is displayed, so the earliest request
		 * stays visible; duplicates are allowed.
		 */
		void addMessage(@NonNull String message) {
			if(mMessages.isEmpty()) {
				setMessage(message);
			}
			mMessages.add(message);
		}

		/**
		 * List.remove drops only the first equal entry, then the new head or null is shown, e.g.
		 * after adding A and B the dialog shows A, and removing A shows B.
		 */
		void removeMessage(@NonNull String message) {
			mMessages.remove(message);
			setMessage(mMessages.isEmpty() ? null : mMessages.get(0));
		}
	}

	/**
	 * Returns at once when the promise has already settled or the activity is going away;
	 * otherwise registers one more pending promise and releases it when the promise completes
	 * either way.
	 */
	protected <T> void showProgressDialog(@NonNull Promise<T, ?, ?> promise, @Nullable String message) {
		if(!promise.isPending()) {
			return;
		}
		if(isFinishing() || isDestroyed()) {
			return;
		}
		if(mProgressDialog == null) {
			mProgressDialog = new SharedProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
		}
		// The dialog is shown only when the count goes from zero to one; later calls just add
		// messages and increase the count.
		if(mProgressDialog.mCount == 0) {
			mProgressDialog.show();
		}
		if(message != null) {
			mProgressDialog.addMessage(message);
		}
		++mProgressDialog.mCount;

		promise.always((state, result, exception) -> {
			// always may fire on another thread, so the update is posted to the main looper, where
			// the dialog may be touched.
			new Handler(Looper.getMainLooper()).post(() -> {
				SharedProgressDialog progressDialog = mProgressDialog;
				if(progressDialog == null) {
					return;
				}
				if(isFinishing() || isDestroyed()) {
					return;
				}
				if(message != null) {
					progressDialog.removeMessage(message);
				}
				--progressDialog.mCount;
				// The dialog closes when the last pending promise settles; the <= guards against
				// the count going below zero.
				if(progressDialog.mCount <= 0) {
					progressDialog.dismiss();
				}
			});
		});
	}

	/**
	 * Shows a full-screen view_progress overlay while any tracked promise is pending, keeping the
	 * number of pending promises in the overlay's tag instead of a field.
	 */
	protected <T> void showProgress(@NonNull Promise<T, ?, ?> promise) {
		final ViewGroup root = findViewById(android.R.id.content);
		if(!promise.isPending() || root == null) {
			return;
		}
		View progressView = root.findViewById(R.id.progress_container);
		int count = 0;
		// An existing overlay is reused and its tag count read; otherwise one is inflated and
		// added through addContentView. Reuse relies on the inflated layout carrying the
		// progress_container id.
		if(progressView != null) {
			Object value = progressView.getTag();
			if(value instanceof Integer) {
				count = ((Integer) value);
			}
		} else {
			progressView = getLayoutInflater().inflate(R.layout.view_progress, root, false);
			addContentView(progressView, progressView.getLayoutParams());
		}
		// E.g. two pending promises leave a tag of 2; the first to settle lowers it to 1 and the
		// overlay stays, and the second lowers it to 0 and removes it.
		progressView.setTag(++count);

		final View finalProgressView = progressView;
		promise.always((state, result, exception) -> {
			new Handler(Looper.getMainLooper()).post(() -> {
				Object value = finalProgressView.getTag();
				if(value instanceof Integer) {
					int remaining = ((Integer) value) - 1;
					finalProgressView.setTag(remaining);
					// Removes the overlay only when it is still a direct child of the content root
					// it was added to.
					if(remaining <= 0 && finalProgressView.getParent() == root) {
						root.removeView(finalProgressView);
					}
				}
			});
		});
	}

	/**
	 * Hides the title bar if the current layout has one.
	 */
	public void noTitleLayout(){
		if(titleLayout!= null)titleLayout.setVisibility(View.GONE);
	}
	public void setContext(Context context){
		this.context = context;
	}

	public Context getContext(){
		return context;
	}

	/**
	 * Assumes init found viewRight; there is no null check.
	 */
	public void hideRight(){
		viewRight.setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		// Runs before super.onCreate so the opening transition is dropped for every subclass.
		overridePendingTransition(0, 0); // 효과 제거

		//액티비티 리스트 관리
		ActivityListHolder.getInstance().getActivities().add(this);
		// 무조건 상속 후 context 설정!!
		setContext(this);

		// The screen is registered in ActivityListHolder and context is set first, so both hold
		// even for code that runs during super.onCreate.
		super.onCreate(savedInstanceState);
		// super.setContentView installs the shell; the override below would look for
		// layout_activity, which exists only after this call.
		super.setContentView(R.layout.activity_base);

		SharedPreferences prefs = getSharedPreferences("changeMySettingState", Context.MODE_PRIVATE);
		String settingState = prefs.getString("changeMySettingState", null);

		// When the changeMySettingState key exists with any value, both setting flags are reset to
		// "N"; a missing key leaves the preferences untouched.
		if(settingState != null){
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("changeMySettingState", "N");
			editor.putString("changeLiveMysettingState", "N");
			editor.commit();
			editor.apply();
		}

		// The unit enums keep their labels and formats in static state, so they are reloaded from
		// the current locale's resources each time an activity is created.
		Types.QuantityUnit.UNIT_ML.setUnitString(getString(R.string.unit_quantity_ml), getString(R.string.unit_quantity_ml_format));
		Types.QuantityUnit.UNIT_OZ.setUnitString(getString(R.string.unit_quantity_oz), getString(R.string.unit_quantity_oz_format));

		Types.HeightUnit.UNIT_CM.setUnitString(getString(R.string.unit_height_cm), getString(R.string.unit_height_cm_format));
		Types.HeightUnit.UNIT_FT.setUnitString(getString(R.string.unit_height_ft), getString(R.string.unit_height_ft_format));

		Types.WeightUnit.UNIT_KG.setUnitString(getString(R.string.unit_weight_kg), getString(R.string.unit_weight_kg_format), getString(R.string.unit_weight_g), getString(R.string.unit_weight_g_format), getString(R.string.unit_weight_g_format2));
		Types.WeightUnit.UNIT_LB.setUnitString(getString(R.string.unit_weight_lb), getString(R.string.unit_weight_lb_format), getString(R.string.unit_weight_oz), getString(R.string.unit_weight_oz_format), getString(R.string.unit_weight_oz_format2));

		// User info is read once per creation from the stored context; later changes are not
		// picked up until the activity is recreated.
		userInfo = SharedPrefUtil.getUserInfo(context);
	}

	/**
	 * Inflates the given layout into the base layout's content container.
	 */
	@Override
	public void setContentView(@LayoutRes int layoutResID) {
		// layout_activity comes from activity_base, so this only works after onCreate has
		// installed the shell.
		LinearLayout layoutActivity = findViewById(R.id.layout_activity);
		// Inflated with no parent, so the layout's own root layout params are dropped and
		// MATCH_PARENT in both directions is applied when it is added below.
		contentView = getLayoutInflater().inflate(layoutResID, null); // Store
		// for
		// use
		layoutActivity.addView(contentView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

	}
	/**
	 * The view inflated by the latest setContentView call; each call adds another view to the
	 * container and points this field at the newest one.
	 */
	protected View contentView = null;

	@Override
	protected void onResume() {
		super.onResume();
		// The language check and the baby data refresh run on every resume, so changes made on
		// other screens appear when returning here.
		checkLanguage();

		// 연결된 아기 정보에 대한 데이터 변경
		if(txtBabyNickname != null) {
			SharedPrefUtil.BabyInfo currentBabyInfo = SharedPrefUtil
					.getCurrentBabyInfo(this);
			if(currentBabyInfo != null) {
				txtBabyNickname.setText(currentBabyInfo.nickname);
			}

		}
		setBabyIcon();
		// photoView is null until init runs, so screens that never call init skip the gallery
		// refresh.
		if(photoView != null) {
			Log.d("PhotoGallery", "photoView.size=" +photoView.size());
			if(photoView.size()>0){
				addImgList();
			}
		}
	}

	/**
	 * Formats the value as given, to at most one decimal place with the default locale's
	 * separator, e.g. 2.46 gives "2.5" and 3.0 gives "3".
	 */
	public String mlToOz(double value) {
		return new DecimalFormat("#.#").format(value);
	}
}
