/*
 * Runs the "my profile" editing screen: it loads the user's profile and baby list from the server,
 * or from a locally built user record when nobody is logged in, and fills the age, country, unit
 * radio groups and up to six baby panels. onCreate sets the layout, may lower MAX_BABIES, then
 * runs init before getProfile, because the loaders write into views that init binds. Saving is a
 * chain of asynchronous steps: savePopup validates and confirms, save(0) updates the profile,
 * steps 10 to 14 create or update baby panels one by one, and step 20 reloads and caches the data
 * before calling the profileSaved hook. BabyViewGroup keeps one panel's views and model values.
 * EnumRadioGroup maps enum values to radio button ids.
 */
package com.beldanix.app.swtch.activity.myprofile;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Settings;
import com.beldanix.app.swtch.activity.main.PhotoSelectActivity;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.common.dialog.DialogUtil;
import com.beldanix.app.swtch.common.dialog.ListDialog;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BabyListResponse;
import com.beldanix.app.swtch.data.net.model.BabyRequest;
import com.beldanix.app.swtch.data.net.model.BabyResponse;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.data.net.model.UserProfileRequest;
import com.beldanix.app.swtch.data.net.model.UserProfileResponse;
import com.beldanix.app.swtch.utils.LocalFileUtil;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.Utils;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.joda.time.DateTime;
import org.joda.time.base.AbstractDateTime;
import org.joda.time.base.AbstractInstant;
import org.joda.time.format.DateTimeFormat;

/**
 * Subclasses can hook in through profileSaved, saveUserInfo and getRequestObject; the base class
 * itself handles the country, password-change and add-baby buttons as the view click listener.
 */
public class ProfileEditBaseActivity extends PhotoSelectActivity implements View.OnClickListener {
    private final static String TAG = ProfileEditBaseActivity.class.getSimpleName();
    /**
     * Static and not final: onCreate lowers it to 2 for the CH location, and because it is static
     * the lowered value stays for every later instance in the same process. addBaby and
     * updateAddBabyView compare the number of visible panels against it.
     */
    private static int MAX_BABIES = 3;

    private TextView txUserId = null;
    private FrameLayout viewAge = null;
    private TextView txtAge = null;
    private FrameLayout countryLayout = null;
    private TextView countryText = null;
    private EnumRadioGroup<Types.QuantityUnit> radioMeasurementGroup = null;
    private EnumRadioGroup<Types.HeightUnit> radioHeightGroup = null;
    private EnumRadioGroup<Types.WeightUnit> radioWeightGroup = null;
    private Button btnAddBaby = null;

    /**
     * Filled in init with six panels in layout order. A panel whose root is GONE is an unused
     * slot. List index j matches server baby j in viewSetting and save step 10 + j in save.
     */
    protected ArrayList<ProfileEditBaseActivity.BabyViewGroup> babyLayouts;

    /**
     * Null means no age is known; viewSetting stores null when the server age is missing or not
     * positive.
     */
    private Integer age;
    /**
     * Starts as an empty string and is replaced by the stored or server country, or by the code
     * picked in nationPopup; the value is copied into the profile request.
     */
    private String countryCode = "";
    private boolean firstState = true;


    /**
     * Opens the country list preset to Settings.defaultLocation. A pick stores the location code
     * for the request and shows the item's display name.
     */
    private void nationPopup() {
        DialogUtil.showNationDialog(this.getContext(), this.getString(R.string.please_select_your_country), Settings.defaultLocation, new ListDialog.OnSelectItemListener<Types.Location>() {
            @Override
            public void itemSelected(ListDialog.SelectItem<Types.Location> item, int code) {
                countryCode = item.value.getCode();
                countryText.setText(item.name);
            }
        });
    }

    /**
     * Validates the form and asks for confirmation before the save chain starts. Each visible
     * panel's saveCheck must pass first, since it shows its own toast on bad weight or height and
     * copies the selected gender into the panel. The confirmation text is growthCurveHint followed
     * by the save_content string.
     */
    protected void savePopup() {
        try {
            // Parsing empty or non-numeric text throws and is caught, so age keeps its earlier
            // value, which may be the one set by the age picker.
            age = Integer.parseInt(txtAge.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only a null code stops the save here; viewSetting can set null when the server sends no
        // country.
        if (countryCode == null) {
            Toast.makeText(this, this.getString(R.string.country_select), Toast.LENGTH_SHORT).show();
            return;
        }



        // Stays empty when each visible panel has a male or female gender and a birth date, so the
        // dialog shows only the save text.
        String growthCurveHint="";
        for (BabyViewGroup babyGroup : babyLayouts) {
            // Hidden panels always pass saveCheck, so only a visible panel with unparsable weight
            // or height stops the save.
            if (babyGroup.saveCheck() == false) {
                return;
            }

            // Each later check overwrites growthCurveHint, so the combined message wins when both gender and
            // birth date are missing. Across several babies, the last visible baby with a gap
            // decides the text.
            if (babyGroup.root.getVisibility() == View.VISIBLE) {
                if (babyGroup.gender == null ||
                        babyGroup.gender == Types.Gender.GENDER_OTHER) {
                    growthCurveHint="完善宝宝性别才可以使用‘成长曲线’功能,";
                }
                if (babyGroup.birthDate == null) {
                    growthCurveHint="完善宝宝出生日期才可以使用‘成长曲线’功能,";
                }
                if ((babyGroup.gender == null ||
                        babyGroup.gender == Types.Gender.GENDER_OTHER) &&
                        (babyGroup.birthDate == null)) {
                    growthCurveHint="完善宝宝性别和出生日期才可以使用‘成长曲线’功能,";
                }
            }
        }

        // The local dialog is captured by both listeners so either button can dismiss it.
        CommonDialog dialog = new CommonDialog(this.getContext());
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                // Starts the asynchronous chain and returns at once; the dialog closes without
                // waiting for any network result.
                save(0);

                dialog.dismiss();
            }
        });
        dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
            @Override
            public void OnEscClick() {
                dialog.dismiss();
            }
        });
        dialog.showDialog(null, growthCurveHint + this.getString(R.string.save_content), this.getString(R.string.popup_btn_esc), this.getString(R.string.popup_btn_ok));
    }

    // Steps: 0 saves the user profile, 10..14 save the baby entries one by one, 20 reloads the saved data.
    private void save(int step) {
        // A new APIManager is created for every step, including each recursive call.
        APIManager api = new APIManager(this);
        if (step == 0) {
            saveUserInfo(new APIManager.ApiCallback<BaseResponse>() {
                @Override
                public void onError(String code, String msg) {
                    if (!StringUtils.isEmpty(msg)) {
                        ToastUtils.showShort(msg);
                    }
                }

                @Override
                public void onSucceed(BaseResponse object) {
                    save(10);
                }
            });
        } else if (step >= 10 && step <= 14) {
            // Maps the step to a panel index, for example step 12 to babyLayouts index 2.
            int babyGroupNo = step-10;
            BabyViewGroup babyGroup = babyLayouts.get(babyGroupNo);
            BabyRequest request = babyGroup.getRequestObject();
            // Step 14 is followed by the reload step 20, so steps 10 to 14 cover list indexes 0 to
            // 4.
            int nextStep = (step < 14) ? step + 1 : 20;
            // getRequestObject returns null for a hidden panel, which is skipped without a network
            // call.
            if (request != null) {
                String babyId = babyGroup.babyId;
                // A null id marks a panel that was never stored on the server, so it is created
                // rather than updated.
                if (babyId == null) {
                    api.createBaby(request, new APIManager.ApiCallback<BaseResponse<BaseResponse.Create>>() {
                        @Override
                        public void onError(String code, String msg) {
                            if (!StringUtils.isEmpty(msg)) {
                                ToastUtils.showShort(msg);
                            }
                        }

                        @Override
                        public void onSucceed(BaseResponse<BaseResponse.Create> object) {
                            // The new id must be stored before saveSucceeded, because the photo
                            // file is saved locally under that id.
                            babyGroup.babyId = object.data.id;
                            babyGroup.saveSucceeded();
                            save(nextStep);
                        }
                    });
                } else {
                    api.updateBaby(babyId, request, new APIManager.ApiCallback<BaseResponse>() {
                        @Override
                        public void onError(String code, String msg) {
                            if (!StringUtils.isEmpty(msg)) {
                                ToastUtils.showShort(msg);
                            }
                        }

                        @Override
                        public void onSucceed(BaseResponse obj) {
                            babyGroup.saveSucceeded();
                            save(nextStep);
                        }
                    });
                }
            } else {
                save(nextStep);
            }
        } else if (step == 20) {
            // Step 20 reads the profile and then the babies one after the other, so both results
            // are available when the local cache is written.
            api.getProfile(new APIManager.ApiCallback<BaseResponse<UserProfileResponse>>() {
                @Override
                public void onError(String code, String msg) {
                    if (!StringUtils.isEmpty(msg)) {
                        ToastUtils.showShort(msg);
                    }
                }

                @Override
                public void onSucceed(BaseResponse<UserProfileResponse> profile) {
                    api.getBabies(new APIManager.ApiCallback<BaseResponse<BabyListResponse>>() {
                        @Override
                        public void onError(String code, String msg) {
                            if (!StringUtils.isEmpty(msg)) {
                                ToastUtils.showShort(msg);
                            }
                        }

                        @Override
                        public void onSucceed(BaseResponse<BabyListResponse> babyList) {
                            // The cached user and baby list are replaced only when the server
                            // returns at least one baby; profileSaved runs in both cases.
                            if (babyList.data != null && babyList.data.babies.size() > 0) {
                                SharedPrefUtil.setUserInfo(ProfileEditBaseActivity.this, new SharedPrefUtil.UserInfo(profile.data));
                                SharedPrefUtil.setBabyInfoList(ProfileEditBaseActivity.this, babyList);
                            }
                            profileSaved();
                        }
                    });
                }
            });
        }
    }

    /**
     * Deletes a baby on the server and, on success, jumps straight to reload step 20. Profile and
     * panel edits are not sent, and the panels on screen are not refilled by this path.
     */
    private void sendDeleteBaby(String babyId) {
        APIManager apiManager = new APIManager(this);
        apiManager.deleteBaby(babyId, new APIManager.ApiCallback<BaseResponse>() {
            @Override
            public void onError(String code, String msg) {
                if (!StringUtils.isEmpty(msg)) {
                    ToastUtils.showShort(msg);
                }
            }

            @Override
            public void onSucceed(BaseResponse obj) {
                save(20);
            }
        });
    }

    /**
     * Empty hook that subclasses can override; it runs at the end of step 20, after a full save
     * and after a delete.
     */
    protected void profileSaved() {
    }

    /**
     * Counts visible panels and visible panels without a server id. At MAX_BABIES it shows
     * baby_add_alert2; if any shown panel is still unsaved it shows baby_add_alert1. Both buttons
     * only close the alert. Otherwise it reveals the first hidden panel. Example with MAX_BABIES
     * 3: panels 0 and 1 shown and saved reveals panel 2; three shown panels give the limit alert.
     */
    protected void addBaby() {
        int visibleCount = 0;
        int newCount = 0;
        for (BabyViewGroup babyGroup : babyLayouts) {
            if (babyGroup.root.getVisibility() == View.VISIBLE) {
                visibleCount++;
            }
            // A panel added but not yet saved has a null babyId, so it is counted here and blocks
            // adding another one.
            if (babyGroup.root.getVisibility() == View.VISIBLE && babyGroup.babyId == null) {
                newCount++;
            }
        }

        if (visibleCount >= MAX_BABIES) {
            TextView v = new TextView(this);
            v.setPadding(60,60,60,60);
            v.setText(R.string.baby_add_alert2);
            new AlertDialog.Builder(this)
                    .setTitle(null)
                    .setView(v)
                    .setPositiveButton(getString(R.string.popup_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();

            return;
        } else if (newCount > 0) {
            TextView v = new TextView(this);
            v.setPadding(60,60,60,60);
            v.setText(R.string.baby_add_alert1);
            new AlertDialog.Builder(this)
                    .setTitle(null)
                    .setView(v)
                    .setNegativeButton(getString(R.string.popup_btn_esc), null)
                    .setPositiveButton(getString(R.string.popup_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();

            return;
        }

        for (BabyViewGroup babyGroup : babyLayouts) {
            if (babyGroup.root.getVisibility() == View.GONE) {
                babyGroup.root.setVisibility(View.VISIBLE);
                // Visibility has to be set first because setView returns early for GONE panels; a
                // null response resets the panel to blank values.
                babyGroup.setView(null);

                updateAddBabyView();

                return;
            }
        }

        // Reached only when all six panels are already visible.
        updateAddBabyView();
    }

    /**
     * Used when nobody is logged in. It builds a UserInfo with its no-argument constructor, shows
     * only the first panel, and presets the radio groups and country from that object. The country
     * text shows the raw code, not a display name.
     */
    protected void createViewSetting() {
        SharedPrefUtil.UserInfo userInfo = new SharedPrefUtil.UserInfo();
        String country = userInfo.country;

        BabyViewGroup babyGroup = babyLayouts.get(0);
        babyGroup.root.setVisibility(View.VISIBLE);



        // setValue needs a value that was added to the group; see EnumRadioGroup.setValue.
        radioMeasurementGroup.setValue(userInfo.quantityUnit);
        radioWeightGroup.setValue(userInfo.weightUnit);
        radioHeightGroup.setValue(userInfo.heightUnit);

        countryCode = country;
        countryText.setText(country);
    }

    /**
     * First of two confirmation dialogs. The cancel label sits on the positive button and delete
     * on the neutral button, so only the neutral button continues to
     * confirmConfirmDeleteBabyAgain.
     */
    protected void deleteBaby(String babyId) {
        TextView text = new TextView(this);
        text.setPadding(60,60,60,60);
        text.setText(R.string.confirm_delete_baby);

        new AlertDialog.Builder(this)
                .setTitle(null)
                .setView(text)
                .setPositiveButton(getString(R.string.popup_btn_esc), null)
                .setNeutralButton(getString(R.string.delete_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        confirmDeleteBabyAgain(babyId);
                    }
                })
                .show();
    }

    /**
     * Second confirmation with its own title; only its neutral delete button sends the server
     * request.
     */
    protected void confirmDeleteBabyAgain(String babyId) {
        TextView v = new TextView(this);
        v.setPadding(60,60,60,60);
        v.setText(R.string.confirm_delete_baby_message);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.confirm_delete_baby_title))
                .setView(v)
                .setPositiveButton(getString(R.string.popup_btn_esc), null)
                .setNeutralButton(getString(R.string.delete_btn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendDeleteBaby(babyId);
                    }
                })
                .show();
    }

    /**
     * Returns null when no height radio button is checked; getRequestObject reads .id from the
     * result directly.
     */
    public Types.HeightUnit getHeightUnit() {
        return this.radioHeightGroup.getValue();
    }

    /**
     * When logged in, the profile and then the baby list are requested; after both succeed, the
     * profile is cached, the first baby becomes the current baby, and viewSetting fills the
     * screen. Any error only shows its message, so the form keeps its init values.
     */
    protected void getProfile() {
        if (SharedPrefUtil.isLoggedIn()) {


            APIManager api = new APIManager(this);
            api.getProfile(new APIManager.ApiCallback<BaseResponse<UserProfileResponse>>() {
                @Override
                public void onError(String code, String msg) {
                    if (!StringUtils.isEmpty(msg)) {
                        ToastUtils.showShort(msg);
                    }
                }

                @Override
                public void onSucceed(BaseResponse<UserProfileResponse> profile) {
                    api.getBabies(new APIManager.ApiCallback<BaseResponse<BabyListResponse>>() {
                        @Override
                        public void onError(String code, String msg) {
                            if (!StringUtils.isEmpty(msg)) {
                                ToastUtils.showShort(msg);
                            }
                        }

                        @Override
                        public void onSucceed(BaseResponse<BabyListResponse> babyList) {
                            SharedPrefUtil.setUserInfo(ProfileEditBaseActivity.this, new SharedPrefUtil.UserInfo(profile.data));

                            // The first entry, if the server list holds any baby, becomes the
                            // current baby in the local cache.
                            if (babyList.data.babies.size() > 0) {
                                SharedPrefUtil.BabyInfo babyInfo = new SharedPrefUtil.BabyInfo(babyList.data.babies.get(0));
                                SharedPrefUtil.setCurrentBabyInfo(ProfileEditBaseActivity.this, babyInfo);
                            }

                            viewSetting(profile.data, babyList);
                        }
                    });
                }
            });
        } else {

            createViewSetting();
        }
    }

    /**
     * Returns null when no measurement radio button is checked.
     */
    public Types.QuantityUnit getQuantityUnit() {
        return this.radioMeasurementGroup.getValue();
    }

    /**
     * Generic so a subclass can pass its own UserProfileRequest subtype and get the same object
     * back with the shared fields filled. Age is reparsed from the text the same way as in
     * savePopup.
     */
    protected <T extends UserProfileRequest>  T getRequestObject(T request) {
        try {
            age = Integer.parseInt(txtAge.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        request.country = countryCode;
        request.age = age;
        // The unit fields are taken from the radio groups on screen, which start from the stored
        // or the server's units.
        request.heightUnit = getHeightUnit().id;
        request.weightUnit = getWeightUnit().id;
        request.quantityUnit = getQuantityUnit().id;
        return request;
    }

    public Types.WeightUnit getWeightUnit() {
        return this.radioWeightGroup.getValue();
    }

    /**
     * Binds the activity views and builds the six panels, all sharing one cached UserInfo. It
     * hides every panel and presets the unit radio groups from the cache. It must run after
     * setContentView and before getProfile, because viewSetting and createViewSetting use these
     * fields.
     */
    @Override
    protected void init() {
        this.txUserId = this.findViewById(R.id.tx_user_id);
        this.viewAge = findViewById(R.id.viewAge);
        this.txtAge = this.findViewById(R.id.txtAge);

        SharedPrefUtil.UserInfo userInfo = SharedPrefUtil.getUserInfo(this.getContext());

        babyLayouts = new ArrayList<BabyViewGroup>();
        // The six included layouts each hold their own copies of the panel ids; BabyViewGroup
        // looks them up inside its root, so the views do not clash.
        babyLayouts.add(new BabyViewGroup(this, userInfo, findViewById(R.id.baby1_item)));
        babyLayouts.add(new BabyViewGroup(this, userInfo, findViewById(R.id.baby2_item)));
        babyLayouts.add(new BabyViewGroup(this, userInfo, findViewById(R.id.baby3_item)));
        babyLayouts.add(new BabyViewGroup(this, userInfo, findViewById(R.id.baby4_item)));
        babyLayouts.add(new BabyViewGroup(this, userInfo, findViewById(R.id.baby5_item)));
        babyLayouts.add(new BabyViewGroup(this, userInfo, findViewById(R.id.baby6_item)));

        for (BabyViewGroup babyGroup : babyLayouts) {
            babyGroup.root.setVisibility(View.GONE);
            babyGroup.btnPhotoEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The panel is registered as the photo receiver right before the picker opens,
                    // so the chosen file reaches the panel whose button was tapped; it is written
                    // to local storage only in saveSucceeded.
                    setSelectPhotoListener(babyGroup);
                    selectPhoto(babyGroup.btnPhoto);
                }
            });
            babyGroup.btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The id can be null for a panel that has not been saved.
                    deleteBaby(babyGroup.babyId);
                }
            });
        }

        this.radioMeasurementGroup = new EnumRadioGroup<Types.QuantityUnit>(this, (RadioGroup) findViewById(R.id.radio_measurement_group));
        this.radioMeasurementGroup.add(Types.QuantityUnit.UNIT_ML, R.id.radio_measurement_ml);
        this.radioMeasurementGroup.add(Types.QuantityUnit.UNIT_OZ, R.id.radio_measurement_oz);
        this.radioMeasurementGroup.setValue(userInfo.quantityUnit);

        this.radioWeightGroup = new EnumRadioGroup<Types.WeightUnit>(this, (RadioGroup) findViewById(R.id.radio_weight_group));
        this.radioWeightGroup.add(Types.WeightUnit.UNIT_KG, R.id.radio_weight_kg);
        this.radioWeightGroup.add(Types.WeightUnit.UNIT_LB, R.id.radio_weight_lb);
        this.radioWeightGroup.setValue(userInfo.weightUnit);

        this.radioHeightGroup = new EnumRadioGroup<Types.HeightUnit>(this, (RadioGroup) findViewById(R.id.radio_height_group));
        this.radioHeightGroup.add(Types.HeightUnit.UNIT_CM, R.id.radio_height_cm);
        this.radioHeightGroup.add(Types.HeightUnit.UNIT_FT, R.id.radio_height_ft);
        this.radioHeightGroup.setValue(userInfo.heightUnit);

        this.btnAddBaby = this.findViewById(R.id.add_baby_btn);
        // Null-checked here, while updateAddBabyView uses the button directly.
        if (this.btnAddBaby != null) {
            this.btnAddBaby.setOnClickListener(this);
        }

        countryLayout = this.findViewById(R.id.country_layout);
        countryLayout.setOnClickListener(this);
        countryText = this.findViewById(R.id.country_text);

        viewAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMomAge();
            }
        });

        this.findViewById(R.id.btn_pw_change).setOnClickListener(this);
    }

    /**
     * Handles only the country row, the password-change button and the add-baby button; each
     * panel's gender and picker rows are handled by BabyViewGroup.onClick.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.country_layout:
                nationPopup();
                break;

            case R.id.btn_pw_change:
                this.moveActivity(PwChangeActivity.class);
                break;

            case R.id.add_baby_btn:
                addBaby();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_my_profile);

        // The CH location allows two babies; BabyViewGroup also offers only two birth-order
        // choices there.
        if(Settings.appLocation.equals(Types.Location.LOCATION_CH)){
            MAX_BABIES = 2;
        }

        // The superclass init runs before this class's init, and both run before getProfile starts
        // loading data.
        super.init();
        this.topLeftBackTitle("");
        this.init();

        this.getProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.topCenterTitleString(R.string.my_profile);
    }

    /**
     * Step 0 of save. Subclasses can override it to send a different request, and must call the
     * callback so the chain continues to step 10.
     */
    protected void saveUserInfo(APIManager.ApiCallback<BaseResponse> l) {
        APIManager api = new APIManager(this);
        api.updateProfile(getRequestObject(new UserProfileRequest()), l);
    }

    /**
     * Shows the add button while fewer panels than MAX_BABIES are visible. Example with MAX_BABIES
     * 2: one visible panel shows it, two hide it.
     */
    protected void updateAddBabyView() {
        int babyCount = 0;
        for (BabyViewGroup babyLayout : babyLayouts) {
            if (babyLayout.root.getVisibility() == View.VISIBLE) {
                babyCount++;
            }
        }
        if (babyCount >= MAX_BABIES) {
            this.btnAddBaby.setVisibility(View.GONE);
        } else {
            this.btnAddBaby.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the screen from server data. The login id row appears only when showLoginId is true; a
     * null counts as false. Baby j fills panel j, and panels beyond the list are hidden. Units and
     * country come from the profile and overwrite the cached values set in init.
     */
    protected void viewSetting(UserProfileResponse profile, BaseResponse<BabyListResponse> baby) {
        String loginId = profile.loginId;
        Integer age = profile.age;
        Types.QuantityUnit quantityUnit = profile.quantityUnit;
        Types.WeightUnit weightUnit = profile.weightUnit;

        String country = profile.country;
        Boolean showLoginId = profile.showLoginId;
        if (showLoginId != null && showLoginId) {
            this.txUserId.setText(loginId);
            this.findViewById(R.id.layout_user_id).setVisibility(View.VISIBLE);
            this.findViewById(R.id.layout_user_id_label).setVisibility(View.VISIBLE);
            if (profile.loginIdEditable) {
                this.findViewById(R.id.btn_pw_change).setVisibility(View.VISIBLE);
            } else {
                this.findViewById(R.id.btn_pw_change).setVisibility(View.GONE);
            }
        } else {
            this.findViewById(R.id.layout_user_id).setVisibility(View.GONE);
            this.findViewById(R.id.layout_user_id_label).setVisibility(View.GONE);
            this.findViewById(R.id.btn_pw_change).setVisibility(View.GONE);
        }

        // A zero or negative age is shown as empty and stored as null.
        if (age != null && age > 0) {
            this.age = profile.age;
            this.txtAge.setText(String.valueOf(age));
        } else {
            this.age = null;
            this.txtAge.setText("");
        }
        for (int j=0; j<babyLayouts.size(); j++) {
            BabyViewGroup babyViewGroup = babyLayouts.get(j);
            if (baby.data.babies.size() > j) {
                BabyResponse babyResponse = baby.data.babies.get(j);

                babyViewGroup.root.setVisibility(View.VISIBLE);
                babyViewGroup.setView(babyResponse);
                // The delete button appears only for a stored baby while more than one exists, so
                // the last baby cannot be deleted here. Example: two babies show delete on panels
                // 0 and 1.
                if (babyResponse.id != null && baby.data.babies.size() > 1) {
                    babyViewGroup.btnDelete.setVisibility(View.VISIBLE);
                } else {
                    babyViewGroup.btnDelete.setVisibility(View.GONE);
                }
            } else {
                babyViewGroup.root.setVisibility(View.GONE);
            }
        }
        updateAddBabyView();


        this.radioMeasurementGroup.setValue(profile.quantityUnit);
        this.radioWeightGroup.setValue(profile.weightUnit);
        this.radioHeightGroup.setValue(profile.heightUnit);

        this.countryCode = country;
        this.countryText.setText(country);
    }



    /**
     * The picker covers 18 to 60 and always opens at 25, not at the age already entered.
     */
    private void setMomAge() {
        Log.d("click", "clickage");
        NumberPicker number = new NumberPicker(this);
        number.setMinValue(18);
        number.setMaxValue(60);
        number.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        number.setValue(25);
        // Type 1 tells showDialog to write the pick into the age field.
        showDialog(number, 1, this.getString(R.string.please_select_your_age));
        number.setWrapSelectorWheel(true);

    }

    /**
     * Wraps the picker in a vertical layout inside an alert. OK with type 1 copies the number into
     * txtAge and age; other types only log. Cancel changes nothing.
     */
    private void showDialog(final NumberPicker number, final int type, String title) {

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        container.addView(number);

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(container)
                .setNegativeButton(this.getString(R.string.popup_btn_esc), null)
                .setPositiveButton(this.getString(R.string.popup_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (type == 1) {
                            txtAge.setText(number.getValue() + "");
                            age = number.getValue();
                        }

                        Log.d("click", "clickage" + which);

                    }
                }).show();
    }


    /**
     * Holds one baby panel's views and its model values. saveCheck copies nickname, gender, weight
     * and height from the views, the pickers set birthOrder, birthWeek and birthDate directly, and
     * setView loads everything from a server response. getRequestObject reads only the model
     * fields, so saveCheck must run first. Static, so it reaches the activity only through the
     * context it is given.
     */
    public static class BabyViewGroup implements View.OnClickListener, PhotoSelectActivity.OnSelectPhotoListener {
        private Context context;


        private View root = null;
        private EditText editBabyNickName = null;
        private FrameLayout viewBirthOrder;
        private FrameLayout viewSituationBirth;
        private FrameLayout viewBabyWeight;
        private TextView  txtBirthOrder;
        private TextView  txtSituationBirth;
        private EditText txtBabyWeight;
        private EditText txtBabyHeight;
        private Button btnMan = null;
        private Button btnWoman = null;
        private Button btnBabyNull = null;
        public Button btnPhoto = null;
        public Button btnPhotoEdit = null;
        public Button btnDelete = null;

        private FrameLayout dateOfBirthLayout = null;
        private TextView txDateOfBirth = null;
        private TextView txtWeightUnit = null;
        private TextView txtHeightUnit = null;
        private EditText editBabyWeek = null;

        /**
         * The shared cached user record; setView takes the weight and height unit labels from it.
         */
        public SharedPrefUtil.UserInfo userInfo = null;
        public String nickname = null;
        public Types.Gender gender = null;
        /**
         * Null until the server creates the baby; also used as the local photo file key.
         */
        public String babyId = null;
        /**
         * 0.0 stands for an empty field, both after saveCheck and when setView decides whether to
         * show the value.
         */
        public double weight = 0.0;
        public double height = 0.0;
        /**
         * Picker values start at 1: birthOrder is 1 for child_1, and birthWeek ranges from 1 to
         * 50.
         */
        public Integer birthOrder = null;
        public Integer birthWeek = null;
        public DateTime birthDate = null;

        /**
         * Photo picked but not yet stored; saveSucceeded copies it and setView clears it.
         */
        public File photoFile = null;

        public BabyViewGroup(Context context, SharedPrefUtil.UserInfo userInfo, View view) {
            this.context = context;
            this.userInfo = userInfo;
            init(view);
        }

        /**
         * new BigDecimal(double) keeps the exact binary value before rounding half up, so
         * 3.0999999046325684 becomes 3.10 and then 3.1. NaN gives 0.
         */
        public static double roundToTwoPlaces(double d) {
            if (Double.isNaN(d)) {
                return 0d;
            } else {
                BigDecimal bd = new BigDecimal(d);
                return bd.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
        }


        /**
         * Same rounding as roundToTwoPlaces but keeps trailing zeros, so 3.5 is shown as "3.50".
         * NaN is shown as "0.00".
         */
        public static String formatTwoPlaces(double d) {
            if (Double.isNaN(d)) {
                return "0.00";
            } else {
                BigDecimal bd = new BigDecimal(d);
                return bd.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            }
        }

        /**
         * Looks up every child view inside root, wires the gender buttons and the three picker
         * rows to this object, and disables the age field because datePicker and setView fill it
         * from the birth date. The photo and delete buttons are wired by the activity.
         */
        public void init(View view) {
            this.root = view;

            this.editBabyNickName = this.root.findViewById(R.id.edit_baby_nickname);
            viewBirthOrder = this.root.findViewById(R.id.viewBirthOrder);
            viewSituationBirth = this.root.findViewById(R.id.viewSituationBirth);
            viewBabyWeight = this.root.findViewById(R.id.viewBabyWeight);
            txtBirthOrder = this.root.findViewById(R.id.txtBirthOrder);
            txtSituationBirth = this.root.findViewById(R.id.txtSituationBirth);
            txtBabyWeight = this.root.findViewById(R.id.txtBabyWeight);
            txtBabyHeight = this.root.findViewById(R.id.txtBabyHeight);
            txtWeightUnit  = this.root.findViewById(R.id.txt_weight_unit);
            txtHeightUnit = this.root.findViewById(R.id.txt_Height_unit);
            this.btnMan = this.root.findViewById(R.id.btn_baby_man);
            this.btnWoman = this.root.findViewById(R.id.btn_baby_woman);
            this.btnBabyNull = this.root.findViewById(R.id.btn_baby_null);

            this.dateOfBirthLayout = this.root.findViewById(R.id.date_of_birth_layout);
            this.txDateOfBirth = this.root.findViewById(R.id.tx_date_of_birth);
            this.editBabyWeek = this.root.findViewById(R.id.edit_baby_week);
            editBabyWeek.setEnabled(false);
            this.btnPhoto = this.root.findViewById(R.id.btn_photo);
            this.btnPhotoEdit = this.root.findViewById(R.id.btn_photo_edit);
            this.btnDelete = this.root.findViewById(R.id.btn_delete);

            this.btnMan.setOnClickListener(this);
            this.btnWoman.setOnClickListener(this);
            this.btnBabyNull.setOnClickListener(this);
            this.dateOfBirthLayout.setOnClickListener(this);
            viewSituationBirth.setOnClickListener(this);
            viewBirthOrder.setOnClickListener(this);
        }

        /**
         * Returns null for empty text; malformed text throws NumberFormatException here, unlike
         * saveCheck, which catches it.
         */
        public Float getWeight() {
            String str = this.txtBabyWeight.getText().toString();
            if (!str.isEmpty()) {
                return Float.parseFloat(str);
            }
            return null;
        }
        public Float getHeight() {
            String str = this.txtBabyHeight.getText().toString();
            if (!str.isEmpty()) {
                return Float.parseFloat(str);
            }
            return null;
        }

        /**
         * Hidden panels pass without reading anything. When no gender button is selected, gender
         * keeps the value setView loaded. A parse failure shows a toast and returns false; empty
         * text sets the value to 0.0.
         */
        private boolean saveCheck() {
            if (this.root.getVisibility() == View.GONE) {
                return true;
            }

            this.nickname = this.editBabyNickName.getText().toString();

            if (this.btnMan.isSelected()) {
                this.gender = Types.Gender.GENDER_MALE;
            } else if (this.btnWoman.isSelected()) {
                this.gender = Types.Gender.GENDER_FEMALE;
            } else if (this.btnBabyNull.isSelected()) {
                this.gender = Types.Gender.GENDER_OTHER;
            }


            String str = this.txtBabyWeight.getText().toString();
            if (!str.isEmpty()) {
                try{
                    // The text is parsed as a float and widened, so "3.1" is stored as
                    // 3.0999999046325684. roundToTwoPlaces later rounds it back to 3.1 for the
                    // request.
                    this.weight = Float.parseFloat(str);
                }catch (Exception e){
                    Toast.makeText(context, context.getString(R.string.weight_is_integer), Toast.LENGTH_SHORT).show();
                    return false;
                }

            } else {
                this.weight = 0.0;
            }

            str = this.txtBabyHeight.getText().toString();
            if (!str.isEmpty()) {
                try {
                    this.height = Float.parseFloat(str);
                }catch (Exception e){
                    Toast.makeText(context, context.getString(R.string.height_is_integer), Toast.LENGTH_SHORT).show();
                    return false;
                }
            } else {
                this.height = 0.0;
            }

            return true;
        }

        /**
         * Null for hidden panels. The birth date is sent as yyyy-MM-dd in both birthday and
         * dateOfBirth, and weight and height are rounded to two places, so an empty field is sent
         * as 0.0.
         */
        private BabyRequest getRequestObject() {
            if (this.root.getVisibility() == View.GONE) {
                return null;
            }

            BabyRequest request = new BabyRequest();
            request.nickname = this.nickname;
            request.birthday = (this.birthDate != null) ? this.birthDate.toString(DateTimeFormat.forPattern("yyyy-MM-dd")) : null;
            request.dateOfBirth = request.birthday;
            request.birthOrder = this.birthOrder;
            request.birthWeeks = this.birthWeek;
            request.gender = this.gender.id;
            request.weight = roundToTwoPlaces(this.weight);
            request.height = roundToTwoPlaces(this.height);
            return request;
        }

        /**
         * The three gender buttons act as one choice by toggling their selected state; saveCheck
         * later reads that state. The birth-order picker has two entries for CH and three
         * elsewhere, and the week picker has 50 entries. Both pickers have range 1 to the list
         * size, so value n shows entry n - 1.
         */
        @Override
        public void onClick(View view) {
            ArrayList<String> values;
            int defaultValue = 1;
            NumberPicker number;

            switch (view.getId()) {
                case R.id.btn_baby_man:
                    this.btnMan.setSelected(true);
                    this.btnWoman.setSelected(false);
                    this.btnBabyNull.setSelected(false);
                    break;
                case R.id.btn_baby_woman:
                    this.btnMan.setSelected(false);
                    this.btnWoman.setSelected(true);
                    this.btnBabyNull.setSelected(false);
                    break;
                case R.id.btn_baby_null:
                    this.btnBabyNull.setSelected(true);
                    this.btnMan.setSelected(false);
                    this.btnWoman.setSelected(false);
                    break;
                case R.id.date_of_birth_layout:
                    datePicker(view.getId(), false);
                    break;
                case R.id.viewBirthOrder:
                {
                    values = new ArrayList<String>();
                    values.add(context.getString(R.string.child_1));
                    values.add(context.getString(R.string.child_2));
                    // Example: outside CH the list has three entries, so the picker ranges from 1
                    // to 3.
                    if (!Settings.appLocation.equals(Types.Location.LOCATION_CH)) {
                        values.add(context.getString(R.string.child_3));
                    }


                    number = new NumberPicker(context);
                    number.setMinValue(defaultValue);
                    number.setMaxValue(values.size());
                    number.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    number.setDisplayedValues(values.toArray(new String[0]));
                    number.setValue(this.birthOrder != null ? this.birthOrder : defaultValue);
                    number.setWrapSelectorWheel(false);
                    showDialog(number, values, R.id.viewBirthOrder, context.getString(R.string.birth_order));
                }
                break;

                case R.id.viewSituationBirth:
                {

                    values = new ArrayList<String>();
                    for (int i = 1; i<=50; i++) {
                        String title = "" + i;
                        values.add(title + context.getString(R.string.myprofile_week));
                    }



                    number = new NumberPicker(context);
                    number.setMinValue(defaultValue);
                    number.setMaxValue(values.size());
                    number.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    // An unset birth week opens at 40.
                    number.setValue(this.birthWeek != null ? this.birthWeek : 40);
                    number.setWrapSelectorWheel(true);
                    number.setDisplayedValues(values.toArray(new String[0]));
                    showDialog(number, values, R.id.viewSituationBirth, context.getString(R.string.sign_up_weeks_of_pregnancy));
                }
                break;
            }
        }

        /**
         * On OK, the entry shown is values[value - min]; for example value 2 with min 1 gives
         * values[1]. The picked number, not the text, is stored in birthOrder or birthWeek. Cancel
         * leaves both unchanged.
         */
        private void showDialog(final NumberPicker number, final ArrayList<String> values, int viewId, String title) {
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            container.addView(number);

            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(container)
                    .setNegativeButton(context.getString(R.string.popup_btn_esc), null)
                    .setPositiveButton(context.getString(R.string.popup_btn_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String val = values.get(number.getValue() - number.getMinValue());
                            switch (viewId) {
                                case R.id.viewBirthOrder:
                                    txtBirthOrder.setText(val);
                                    birthOrder = number.getValue();
                                    break;
                                case R.id.viewSituationBirth:
                                    txtSituationBirth.setText(val);
                                    birthWeek = number.getValue();
                                    break;
                            }
                        }
                    }).show();

        }

        /**
         * Opens at today, or at the stored birth date for the birth-date row. Calendar months
         * start at 0 and Joda months at 1, hence the -1 here and +1 in the callback; for example
         * Joda month 3 becomes picker month 2.
         */
        private void datePicker(final int id, final boolean allowFuture) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DATE);
            if (id == R.id.date_of_birth_layout) {
                if (this.birthDate != null) {
                    year = this.birthDate.getYear();
                    month = this.birthDate.getMonthOfYear() - 1;
                    dayOfMonth = this.birthDate.getDayOfMonth();
                }
            }

            DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                    // The pick is taken at local midnight, so today is accepted: its midnight is
                    // not after the current time.
                    DateTime selectedDate = new DateTime(year, month + 1, dayOfMonth, 0, 0);

                    // With allowFuture false, as onClick always passes, a future date is ignored
                    // without any message and nothing changes.
                    if (!allowFuture) {
                        if (selectedDate.isAfterNow()) {
                            return;
                        }
                    }

                    String selectedDateString = selectedDate.toString(DateTimeFormat.forPattern("yyyy-MM-dd"));
                    if (id == R.id.date_of_birth_layout) {
                        birthDate = selectedDate;
                        txDateOfBirth.setText(selectedDateString);
                    }

                    if (birthDate != null) {
                        String babyAge = Utils.babyCycleStr(birthDate, BabyViewGroup.this.context);
                        editBabyWeek.setText(babyAge);
                    } else {
                        editBabyWeek.setText(R.string.age);
                    }
                }
            }, year, month, dayOfMonth
            );
            // The neutral Clear button resets the birth date and its text.
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.context.getString(R.string.clear), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (id == R.id.date_of_birth_layout) {
                        birthDate = null;
                        txDateOfBirth.setText("");
                    }
                }
            });



            dialog.show();
        }


        /**
         * Only remembers the file; nothing is stored until a server save succeeds.
         */
        @Override
        public void photoSelected(File photoFile) {
            this.photoFile = photoFile;
        }



        /**
         * Copies the chosen photo into local storage under the "baby" folder and the current
         * babyId, which for a new baby was set from the create response just before this call.
         * photoFile stays set until the next setView.
         */
        public void saveSucceeded() {
            if (this.photoFile != null) {
                String newFilename = LocalFileUtil.saveFile(this.context, "baby", this.photoFile, this.babyId);
                Log.d("BabyFile", "newFilename:" + newFilename);

            }
        }




        /**
         * Does nothing for hidden panels, so callers make the panel visible first. A null response
         * becomes a blank baby carrying the user's weight unit, so the weight block still runs.
         * Unit labels always come from the user's units; the baby's own unit only has to be
         * non-null and known to valueOf, otherwise the label and the field keep their previous
         * text.
         */
        public void setView(BabyResponse babyResponse) {
            if (this.root.getVisibility() == View.GONE) {
                return;
            }

            if (babyResponse == null) {
                babyResponse = new BabyResponse();
                babyResponse.weightUnit = userInfo.weightUnit.id;

            }

            this.babyId = babyResponse.id;
            this.nickname = babyResponse.nickname;
            this.gender = Types.Gender.valueOf(babyResponse.gender);
            this.weight = babyResponse.weight;
            Integer weightUnit = babyResponse.weightUnit;

            if(weightUnit != null && Types.WeightUnit.valueOf(weightUnit.intValue()) != null){
                Types.WeightUnit babyWeightUnit = userInfo.weightUnit;
                txtWeightUnit.setText(babyWeightUnit.unit);

                // A zero or negative weight shows an empty field; a positive one shows two
                // decimals, for example 3.5 as "3.50".
                if(this.weight > 0){
                    txtBabyWeight.setText(formatTwoPlaces(this.weight));
                } else {
                    txtBabyWeight.setText("");
                }
            }

            this.height = babyResponse.height;
            Integer heightUnit = babyResponse.heightUnit;
            if(heightUnit != null && Types.HeightUnit.valueOf(heightUnit.intValue()) != null){
                Types.HeightUnit babyHeightUnit = userInfo.heightUnit;
                txtHeightUnit.setText(babyHeightUnit.unit);
                if(this.height > 0){
                    txtBabyHeight.setText(formatTwoPlaces(this.height));
                } else {
                    txtBabyHeight.setText("");
                }
            }

            Integer birthWeeks = babyResponse.birthWeeks;
            this.birthOrder = babyResponse.birthOrder;
            this.birthDate = babyResponse.dateOfBirth;

            if (this.birthDate != null) {
                this.txDateOfBirth.setText(this.birthDate.toString(DateTimeFormat.forPattern("yyyy-MM-dd")));
            } else {
                this.txDateOfBirth.setText("");
            }

            this.editBabyNickName.setText(this.nickname);
            this.btnMan.setSelected(Types.Gender.GENDER_MALE.equals(this.gender));
            this.btnWoman.setSelected(Types.Gender.GENDER_FEMALE.equals(this.gender));
            this.btnBabyNull.setSelected(Types.Gender.GENDER_OTHER.equals(this.gender));

            if(this.birthDate != null){
                String babyAge = Utils.babyCycleStr(this.birthDate, this.context);
                this.editBabyWeek.setText(babyAge);
            } else {
                this.editBabyWeek.setText(R.string.age);
            }

            // Null or non-positive weeks show an empty row; otherwise the number and the weeks
            // label, for example "38 weeks".
            if(birthWeeks == null || birthWeeks <= 0){
                this.txtSituationBirth.setText("");
            } else {
                this.txtSituationBirth.setText(birthWeeks + " " + context.getString(R.string.weeks));
            }

            // Orders 1 to 6 map to their labels; any other value leaves the previous text.
            if (this.birthOrder != null) {
                switch (this.birthOrder) {
                    case 1:
                        txtBirthOrder.setText(context.getString(R.string.child_1));
                        break;
                    case 2:
                        txtBirthOrder.setText(context.getString(R.string.child_2));
                        break;
                    case 3:
                        txtBirthOrder.setText(context.getString(R.string.child_3));
                        break;
                    case 4:
                        txtBirthOrder.setText(context.getString(R.string.child_4));
                        break;
                    case 5:
                        txtBirthOrder.setText(context.getString(R.string.child_5));
                        break;
                    case 6:
                        txtBirthOrder.setText(context.getString(R.string.child_6));
                        break;
                }
            }

            // A panel without an id has no stored photo, so it shows the default image; a stored
            // baby shows its local file when one exists.
            this.photoFile = null;
            if(this.babyId == null){
                this.btnPhoto.setBackgroundResource(R.drawable.baby_default);
            }else{
                File file = LocalFileUtil.getReadFile(context, "baby", this.babyId);
                if(file != null){
                    Drawable d = Drawable.createFromPath(file.getAbsolutePath());
                    this.btnPhoto.setBackground(d);
                } else {
                    this.btnPhoto.setBackgroundResource(R.drawable.baby_default);
                }
            }

        }

    }

    /**
     * Inner class that links enum values to radio button ids. The LinkedHashMap keeps the order in
     * which values were added, and getValue scans them in that order.
     */
    public class EnumRadioGroup<T> {

        private Context context = null;
        private RadioGroup radioGroup = null;
        private HashMap<T, Integer> values;

        public EnumRadioGroup(Context context, RadioGroup radioGroup) {
            this.context = context;
            this.radioGroup = radioGroup;
            this.values = new LinkedHashMap<T, Integer>();
        }

        public void add(T value, int resourceId) {
            this.values.put(value, resourceId);
        }

        /**
         * Matches the checked button id against each stored id. When nothing is checked,
         * getCheckedRadioButtonId returns -1, so no id matches and the result is null.
         */
        public T getValue() {
            Integer resourceId = this.radioGroup.getCheckedRadioButtonId();
            for (T key : this.values.keySet()) {
                if (this.values.get(key).equals(resourceId)) {
                    return key;
                }
            }
            return null;
        }

        /**
         * The value must be one that was added: a missing or null key returns null, and unboxing
         * it for check throws NullPointerException.
         */
        public void setValue(T value) {
            Integer resourceId = this.values.get(value);
            this.radioGroup.check(resourceId);
        }

    }
}
