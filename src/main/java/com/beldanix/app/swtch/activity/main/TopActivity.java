/*
 * Runs the home screen for tracking a baby's pumping, breast feeding, bottle feeding and growth.
 * onCreate sets localized unit labels on the shared Types constants and wires every menu, drawer
 * and overlay in init. It then starts three independent requests: an update check that may show a
 * download dialog, a schedule fetch that re-registers local notifications, and a summary fetch
 * that drawScreen renders and caches. drawScreen fills in the current baby's header, the message
 * list and up to three recent-record rows, and keeps the response so that switching babies can
 * redraw without a new request.
 */
package com.beldanix.app.swtch.activity.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.StringUtils;
import com.beldanix.app.swtch.BuildConfig;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Settings;
import com.beldanix.app.swtch.activity.alarm.AlarmActivity;
import com.beldanix.app.swtch.activity.bottle_feeding.BottleFeedingActivity;
import com.beldanix.app.swtch.activity.bottle_feeding.BottleHistoryActivity;
import com.beldanix.app.swtch.activity.breast_feeing.BreastFeedingActivity;
import com.beldanix.app.swtch.activity.breast_feeing.BreastHistoryActivity;
import com.beldanix.app.swtch.activity.device.DeviceTypeActivity;
import com.beldanix.app.swtch.activity.etc.ColumnActivity;
import com.beldanix.app.swtch.activity.etc.InfoActivity;
import com.beldanix.app.swtch.activity.etc.TutorialActivity;
import com.beldanix.app.swtch.activity.gallery.GalleryEditActivity;
import com.beldanix.app.swtch.activity.growth.GrowthViewActivity;
import com.beldanix.app.swtch.activity.inventory.InventoryActivity;
import com.beldanix.app.swtch.activity.login.LoginSelectActivity;
import com.beldanix.app.swtch.activity.myprofile.MyProfileActivity;
import com.beldanix.app.swtch.activity.pumping.HistoryActivity;
import com.beldanix.app.swtch.activity.pumping.PumpingActivity;
import com.beldanix.app.swtch.activity.pumping.RecordActivity;
import com.beldanix.app.swtch.common.Constants;
import com.beldanix.app.swtch.common.LocalNotificationReceiver;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.AppUpdateResponse;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.BottleFeedingResponse;
import com.beldanix.app.swtch.data.net.model.BreastFeedingResponse;
import com.beldanix.app.swtch.data.net.model.NotificationResponse;
import com.beldanix.app.swtch.data.net.model.PumpingRecordResponse;
import com.beldanix.app.swtch.data.net.model.TopNotificationResponse;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.utils.CaptureShareUtil;
import com.beldanix.app.swtch.utils.LocalFileUtil;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.UnitUtils;
import com.beldanix.app.swtch.utils.Utils;
import com.tencent.mmkv.MMKV;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;

/**
 * Home activity; moveActivity, used by several listeners, is not defined here and comes from the
 * GAActivity base.
 */
public class TopActivity extends GAActivity {
    /**
     * Holds the update dialog returned by showDownloadAlert so that the dialog's own OK and cancel
     * listeners can dismiss it later.
     */
    private CommonDialog dialog;
    /**
     * Current baby as read from preferences on each drawScreen; moveToGrowth and the baby picker
     * both read it, and it stays null until the first summary has been drawn.
     */
    private SharedPrefUtil.BabyInfo mBabyInfo;
    protected View vArticleNew, vBabyName, vBabyPullDown, vBabyInfo, vMenuOverlay, vDrawer;

    protected ImageView vBabyPhoto;
    protected TextView txtBabyName, txtBabyAge, txtArticleInfo, txtBabyWeight, txtBabyWeightDate, txtBabyHeight, txtBabyHeightDate;
    protected RecyclerView listRecord;
    protected RecyclerView listNotification;
    protected View vPumpingDeviceMenu;
    protected View vFunctions;
    /**
     * Rows for listRecord, in pumping, breast, bottle order; each row is one of three response
     * types, and a record with a null datetime is a placeholder that binds as dashes.
     */
    private List<Object> mList;

    boolean isHasClifeToken = false;

    private Activity activity;

    /**
     * Last summary drawn; drawScreen(null) falls back to it, so it must be set before any null
     * redraw.
     */
    TopNotificationResponse topNotificationResponse = null;
    /**
     * Rows for listNotification, read directly by TopListAdapter and replaced in drawScreen just
     * before notifyDataSetChanged.
     */
    List<TopNotificationResponse.Message> mMessageList = null;
    /**
     * Device types from the last summary; the pumping menu's click handler reads it to choose
     * between the device screen and manual recording.
     */
    private List<String> mDeviceList;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top);
        activity = this;
        //
        Types.QuantityUnit.UNIT_ML.setUnitString(
                getString(R.string.unit_quantity_ml),
                getString(R.string.unit_quantity_ml_format)
        );
        Types.QuantityUnit.UNIT_OZ.setUnitString(
                getString(R.string.unit_quantity_oz),
                getString(R.string.unit_quantity_oz_format)
        );
        Types.HeightUnit.UNIT_CM.setUnitString(
                getString(R.string.unit_height_cm),
                getString(R.string.unit_height_cm_format)
        );
        Types.HeightUnit.UNIT_FT.setUnitString(
                getString(R.string.unit_height_ft),
                getString(R.string.unit_height_ft_format)
        );
        // Weight units take five strings: the main unit, its format, and a smaller sub-unit with
        // two formats of its own, one of which is presumably what formatValue2 uses later.
        Types.WeightUnit.UNIT_KG.setUnitString(
                getString(R.string.unit_weight_kg),
                getString(R.string.unit_weight_kg_format),
                getString(R.string.unit_weight_g),
                getString(R.string.unit_weight_g_format),
                getString(R.string.unit_weight_g_format2)
        );
        Types.WeightUnit.UNIT_LB.setUnitString(
                getString(R.string.unit_weight_lb),
                getString(R.string.unit_weight_lb_format),
                getString(R.string.unit_weight_oz),
                getString(R.string.unit_weight_oz_format),
                getString(R.string.unit_weight_oz_format2)
        );
        //
        LocalNotificationReceiver.Init(this);
        // Views and adapters must exist before any network callback below runs, because those
        // callbacks write straight into them.
        init();
        new APIManager(this).getAppUpdate(new APIManager.ApiCallback<BaseResponse<AppUpdateResponse>>() {
            @Override
            public void onError(String code, String message) {
            }

            @Override
            public void onSucceed(BaseResponse<AppUpdateResponse> result) {
                AppUpdateResponse appUpdateResponse = result.data;
                // Status 1 marks an optional update, which offers a cancel button and can be
                // skipped; any other status makes the update mandatory.
                boolean hasEsc = appUpdateResponse.getStatus() == 1;

                // Nothing to offer when the installed build is already at or past the server's
                // main version.
                if (BuildConfig.VERSION_CODE >= appUpdateResponse.getMainVersion()) {
                    return;
                }

                // Example: with server main version 12, installed 10 and status 1, a stored value
                // of 12 (cancelled before) returns here; the default of -1 shows the dialog. A
                // mandatory update ignores the stored value.
                int updateVersion = MMKV.defaultMMKV().decodeInt("updateVersion", -1);
                if (updateVersion >= appUpdateResponse.getMainVersion() && hasEsc) {
                    return;
                }

                {
                    // The title is a fixed prefix followed by the external version string; the
                    // release note becomes the body.
                    dialog = showDownloadAlert("发现新版本" + result.data.getExternalVersion(),
                            result.data.getReleaseNote(), hasEsc, new CommonDialog.OnOkClickListener() {
                                @Override
                                public void OnOkClick() {
                                    Uri uri = Uri.parse(appUpdateResponse.getUrl());
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                    // For a mandatory update the dialog is not dismissed after the
                                    // link opens, so returning to the app brings the user back to
                                    // the same dialog.
                                    if (hasEsc) {
                                        dialog.dismiss();
                                    }
                                }
                            }, new CommonDialog.OnEscClickListener() {
                                @Override
                                public void OnEscClick() {
                                    // Storing the skipped version is what lets the check above
                                    // suppress the optional dialog on later launches.
                                    MMKV.defaultMMKV().encode("updateVersion", appUpdateResponse.getMainVersion());
                                    dialog.dismiss();
                                }
                            }
                    );
                }
            }
        });
        // These two requests run independently of each other and of the update check, so their
        // callbacks can arrive in any order.
        setupNotification();
        updateInfo();
    }

    private void init() {
        // Created before the record adapter is attached, because ListAdapter.getItemCount reads
        // mList without a null check.
        mList = new ArrayList<>();

        txtArticleInfo = findViewById(R.id.txt_article_info);
        vArticleNew = findViewById(R.id.img_article_new);

        listNotification = findViewById(R.id.list_notification);

        vBabyPhoto = findViewById(R.id.baby_photo);
        vBabyName = findViewById(R.id.layout_baby_name);
        vBabyPullDown = findViewById(R.id.baby_pull_down);
        txtBabyName = findViewById(R.id.txt_baby_name);
        txtBabyAge = findViewById(R.id.baby_age);
        txtBabyWeight = findViewById(R.id.baby_weight);
        txtBabyWeightDate = findViewById(R.id.baby_weight_date);
        txtBabyHeight = findViewById(R.id.baby_height);
        txtBabyHeightDate = findViewById(R.id.baby_height_date);
        listRecord = findViewById(R.id.list_record);
        vBabyInfo = findViewById(R.id.baby_info_layout);

        vMenuOverlay = findViewById(R.id.menu_overlay);
        vFunctions = findViewById(R.id.layout_functions);
        vDrawer = findViewById(R.id.layout_drawer);
        vPumpingDeviceMenu = findViewById(R.id.menu_pumping_device);

        LinearLayoutManager notificationLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listNotification.setLayoutManager(notificationLayoutManager);
        listNotification.setAdapter(new TopListAdapter());
        LinearLayoutManager recordLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        listRecord.setLayoutManager(recordLayoutManager);
        ListAdapter listAdapter = new ListAdapter();
        listRecord.setAdapter(listAdapter);

        // The menu set depends on region: LOCATION_CH shows the support block (dial, chat,
        // instructions) and hides the article entry, LOCATION_JP shows the article column, and any
        // other region hides both.
        switch (Settings.appLocation) {
            case LOCATION_CH:
                findViewById(R.id.menu_article_bonyuiku).setVisibility(View.GONE);
                findViewById(R.id.menu_cn_layout).setVisibility(View.VISIBLE);

                findViewById(R.id.menu_cn_dial).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                        startActivity(intent);
                    }
                });
                findViewById(R.id.menu_cn_chat).setOnClickListener(
                        getListenerToMoveURL("http://chat.vendor.example/chatClient/chatbox.jsp?companyID=0000&configID=0", null));
                findViewById(R.id.menu_cn_instruction).setOnClickListener(
                        getListenerToMoveURL("https://www.vendor.example/pvh5/index.html#/detail/113", null));
                break;

            case LOCATION_JP: {
                findViewById(R.id.menu_cn_layout).setVisibility(View.GONE);
                findViewById(R.id.menu_article_bonyuiku).setVisibility(View.VISIBLE);
                findViewById(R.id.menu_article_bonyuiku).setOnClickListener(getListenerToMoveActivity(ColumnActivity.class, null));
                break;
            }

            default:

                findViewById(R.id.menu_cn_layout).setVisibility(View.GONE);
                findViewById(R.id.menu_article_bonyuiku).setVisibility(View.GONE);

                break;
        }
        findViewById(R.id.menu_pumping).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no known devices, or none matching the two device identifiers
                        // checked here, pumping opens manual recording with all-null arguments; a
                        // matching device opens the device pumping screen instead.
                        if (mDeviceList == null || mDeviceList.size() == 0) {
                            moveActivity(
                                    RecordActivity.class,
                                    RecordActivity.setArguments(null, null, null, null, null));
                        } else if (mDeviceList.contains("BPS-PIGEON") || mDeviceList.contains("BPD-PIGEON")) {
                            moveActivity(PumpingActivity.class, null);
                        } else {
                            moveActivity(
                                    RecordActivity.class,
                                    RecordActivity.setArguments(null, null, null, null, null));
                        }
                    }
                });

        findViewById(R.id.menu_inventory).setOnClickListener(getListenerToMoveActivity(InventoryActivity.class, null));
        findViewById(R.id.menu_breast).setOnClickListener(getListenerToMoveActivity(BreastFeedingActivity.class, null));
        findViewById(R.id.menu_bottle).setOnClickListener(getListenerToMoveActivity(BottleFeedingActivity.class, null));
        findViewById(R.id.menu_pumping_history).setOnClickListener(getListenerToMoveActivity(HistoryActivity.class, null));
        findViewById(R.id.menu_breast_history).setOnClickListener(getListenerToMoveActivity(BreastHistoryActivity.class, null));
        findViewById(R.id.menu_bottle_history).setOnClickListener(getListenerToMoveActivity(BottleHistoryActivity.class, null));
        findViewById(R.id.menu_growth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToGrowth();
            }
        });
        findViewById(R.id.menu_photo).setOnClickListener(getListenerToMoveActivity(GalleryEditActivity.class, null));
        findViewById(R.id.menu_alarm).setOnClickListener(getListenerToMoveActivity(AlarmActivity.class, null));
        findViewById(R.id.menu_profile).setOnClickListener(getListenerToMoveActivity(MyProfileActivity.class, null));
        findViewById(R.id.menu_pumping_device).setOnClickListener(getListenerToMoveActivity(PumpingActivity.class, null));
        findViewById(R.id.menu_register_device).setOnClickListener(getListenerToMoveActivity(DeviceTypeActivity.class, null));
        findViewById(R.id.menu_app_usage).setOnClickListener(getListenerToMoveActivity(TutorialActivity.class, null));
        findViewById(R.id.menu_terms).setOnClickListener(
                getListenerToMoveURL(Settings.TERMS_URL, null));
        findViewById(R.id.menu_faq).setOnClickListener(
                getListenerToMoveURL(Settings.FAQ_URL, null));
        findViewById(R.id.menu_app_info).setOnClickListener(getListenerToMoveActivity(InfoActivity.class, null));
        findViewById(R.id.menu_withdraw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh dialog is built on every tap, so listeners from an earlier tap never
                // remain attached.
                CommonDialog dialog = new CommonDialog(TopActivity.this);
                //设置确定按钮监听
                dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
                    @Override
                    public void OnOkClick() {
                        String phone = dialog.getEtContent().getText().toString();
                        // An input that is blank after trimming, or that fails the simple
                        // mobile-number pattern, only shows a toast; the dialog is left open so
                        // the user can correct the number.
                        if (!StringUtils.isTrimEmpty(phone)) {
                            if (RegexUtils.isMobileSimple(phone)) {
                                doWithdraw(phone);
                            } else {
                                ToastUtils.showShort(getString(R.string.phone_error));
                            }
                        } else {
                            ToastUtils.showShort(getString(R.string.phone_error));
                        }
                    }
                });
                //设置取消按钮监听
                dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
                    @Override
                    public void OnEscClick() {
                        dialog.dismiss();
                    }
                });
                //显示对话框
                dialog.showDialog(null, getString(R.string.delete_account), getString(R.string.unregistered_phone), getString(R.string.popup_btn_esc), getString(R.string.accept));
            }
        });

        findViewById(R.id.menu_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonDialog dialog = new CommonDialog(TopActivity.this);
                //设置确定按钮监听
                dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
                    @Override
                    public void OnOkClick() {
                        // Logging out finishes this activity, so this dialog is not dismissed
                        // explicitly here.
                        doLogout();
                    }
                });
                //设置取消按钮监听
                dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
                    @Override
                    public void OnEscClick() {
                        dialog.dismiss();
                    }
                });
                //显示对话框
                dialog.showDialog(null, getString(R.string.logout_quest), getString(R.string.popup_btn_esc), getString(R.string.popup_btn_ok));
            }
        });

        findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vDrawer.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vDrawer.setVisibility(View.GONE);
            }
        });

        // Tapping the area around the drawer body closes the drawer; the body's own empty listener
        // takes taps inside, so those never reach this one.
        findViewById(R.id.layout_drawer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vDrawer.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.layout_drawer_body).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // consume clicks so the drawer stays open
            }
        });

        // Preferences are read fresh at click time rather than through mBabyInfo, so the photo
        // works before the first summary is drawn; the baby id extra is only added when a current
        // baby exists.
        vBabyPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPrefUtil.BabyInfo babyInfo = SharedPrefUtil.getCurrentBabyInfo(TopActivity.this);
                Intent intent = new Intent(TopActivity.this, MyProfileActivity.class);
                intent.putExtra(Constants.EXTRA_CALLER_ACTIVITY, TopActivity.this.getClass().getName());
                if (babyInfo != null) {
                    intent.putExtra(MyProfileActivity.EXTRA_INITIAL_BABY_ID, babyInfo.babyId);
                }
                startActivity(intent);
            }
        });

        vBabyInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToGrowth();
            }
        });

        // The functions panel and its overlay are always shown and hidden together; the overlay's
        // click listener below closes both.
        findViewById(R.id.menu_functions).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vMenuOverlay.setVisibility(View.VISIBLE);
                vFunctions.setVisibility(View.VISIBLE);
            }
        });
        vMenuOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vMenuOverlay.setVisibility(View.GONE);
                vFunctions.setVisibility(View.GONE);
            }
        });
        View btnShare = findViewById(R.id.btnShare);
        // Sharing is offered only for LOCATION_CH; in every other region the withdraw menu is also
        // hidden, so account withdrawal is reachable only there.
        if (Settings.appLocation.equals(Types.Location.LOCATION_CH)) {
            btnShare.setVisibility(View.VISIBLE);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CaptureShareUtil.share(TopActivity.this, findViewById(R.id.shareTarget), findViewById(R.id.shareTitle));
                }
            });
        } else {
            findViewById(R.id.menu_withdraw).setVisibility(View.GONE);
            btnShare.setVisibility(View.GONE);
        }
    }

    private void moveToGrowth() {
        // The growth screen is blocked only when a baby is known and lacks a birthday or gender;
        // if no baby has been loaded yet, navigation goes ahead.
        if (mBabyInfo != null) {
            if (mBabyInfo.birthday == null
                    || mBabyInfo.gender == null) {
                Toast.makeText(this, "请先完善宝宝出生日期/性别才可以查看成长曲线", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        moveActivity(GrowthViewActivity.class);
    }

    class TopListAdapter extends RecyclerView.Adapter<TopListAdapter.ViewHolder> {
        LayoutInflater mInflater;

        public TopListAdapter() {
        }

        @Override
        public TopListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(TopActivity.this).inflate(R.layout.top_message_item, parent, false);
            return new TopListAdapter.ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            // Returning 0 for a null list means onBindViewHolder is never asked for a row before
            // drawScreen has set mMessageList.
            if (mMessageList == null || mMessageList.size() == 0)
                return 0;

            return mMessageList.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            String txtTitle = mMessageList.get(position).text;
            Integer icon = mMessageList.get(position).icon;
            holder.txtTitle.setText(txtTitle);
            // Icon code 1 shows the exclamation icon and 2 the cake icon; any other code hides the
            // icon, so the text then stands alone.
            switch (icon) {
                case 1:
                    holder.imgIcon.setImageResource(R.drawable.ic_message_exclamation);
                    holder.imgIcon.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    holder.imgIcon.setImageResource(R.drawable.ic_message_cake);
                    holder.imgIcon.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.imgIcon.setVisibility(View.GONE);
                    break;
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            View self;
            ImageView imgIcon;
            TextView txtTitle;

            public ViewHolder(View v) {
                super(v);
                self = v;
                imgIcon = self.findViewById(R.id.message_icon);
                txtTitle = self.findViewById(R.id.txt_message);
            }
        }
    }

    /**
     * Renders a summary into the header, the message list, the record list and the baby picker.
     * Called with null after a baby switch, it redraws from the cached response, so at least one
     * non-null call must have happened first.
     */
    private void drawScreen(TopNotificationResponse response) {
        if (response == null) {
            // no new content
            response = topNotificationResponse;
        } else {
            topNotificationResponse = response;
        }

        //get new article count
        Integer newArticles = response.newArticles;
        // Example: newArticles = 3 fills the count into the new-articles format string and shows
        // the badge; null or 0 shows the no-new-articles text and hides the badge.
        if (newArticles != null && newArticles > 0) {
            txtArticleInfo.setText(String.format(Locale.US, getString(R.string.new_articles), response.newArticles));
            vArticleNew.setVisibility(View.VISIBLE);
        } else {
            txtArticleInfo.setText(getString(R.string.no_new_articles));
            vArticleNew.setVisibility(View.GONE);
        }
        //get top message list
        List<String> messages = response.messages;
        // Visibility depends on messages, but the adapter's rows come from messages2, so both
        // fields of the response must agree for the list to match what is shown.
        if (messages != null && messages.size() > 0) {
            mMessageList = response.messages2;
            listNotification.getAdapter().notifyDataSetChanged();
            listNotification.setVisibility(View.VISIBLE);
        } else {
            listNotification.setVisibility(View.GONE);
        }
        //判断环泵蓝牙是否显示图标
        List<String> deviceTypes = response.deviceTypes;
        // Stored even when null or empty; the pumping click handler treats both as having no
        // device.
        this.mDeviceList = deviceTypes;
        if (deviceTypes == null || deviceTypes.size() == 0) {
            vPumpingDeviceMenu.setVisibility(View.GONE);
        } else if (response.deviceTypes.contains("BPS-PIGEON") || response.deviceTypes.contains("BPD-PIGEON")) {
            vPumpingDeviceMenu.setVisibility(View.VISIBLE);
        } else {
            vPumpingDeviceMenu.setVisibility(View.GONE);
        }

        SharedPrefUtil.getUserInfo(this);
        mBabyInfo = SharedPrefUtil.getCurrentBabyInfo(this);

        // Only the summary entry whose id matches the current baby fills the header and record
        // rows; if none matches, those views keep whatever they showed before.
        for (TopNotificationResponse.Baby baby : response.babies) {
            if (mBabyInfo != null && baby.id.equals(mBabyInfo.babyId)) {
                // A locally saved photo takes priority; without one, the default baby image is
                // used.
                File file = LocalFileUtil.getReadFile(this, "baby", mBabyInfo.babyId);

                if (file != null) {
                    Drawable d = Drawable.createFromPath(file.getAbsolutePath());
                    vBabyPhoto.setImageDrawable(d);
                } else {
                    vBabyPhoto.setImageResource(R.drawable.baby_default);
                }

                if (mBabyInfo.nickname != null && !mBabyInfo.nickname.isEmpty()) {
                    txtBabyName.setText(mBabyInfo.nickname);
                } else {
                    txtBabyName.setText(getString(R.string.default_baby_name));
                }

                if (mBabyInfo.birthday != null) {
                    TextView txtAgeTitle = findViewById(R.id.baby_age_title);
                    txtAgeTitle.setText(Utils.babyCycleTitle(mBabyInfo.birthday, this));
                    txtBabyAge.setText(Utils.babyCycleStr(mBabyInfo.birthday, this));
                } else {
                    TextView txtAgeTitle = findViewById(R.id.baby_age_title);
                    txtAgeTitle.setText(getString(R.string.age));
                    txtBabyAge.setText("--");
                }

                if (baby.latestHeight != null) {
                    txtBabyHeightDate.setVisibility(View.VISIBLE);
                    // The server's numeric unit code selects the unit; if no unit matches, the
                    // height text is not updated, but the date is still set.
                    Types.HeightUnit heightUnit = Types.HeightUnit.valueOf(baby.latestHeight.heightUnit.intValue());
                    if (heightUnit != null) {
                        txtBabyHeight.setText(heightUnit.formatValue(baby.latestHeight.heightValue()));
                    }
                    txtBabyHeightDate.setText(baby.latestHeight.datetime.toString(DateTimeFormat.forPattern(getString(R.string.date_pattern))));
                } else {
                    txtBabyHeightDate.setVisibility(View.GONE);
                    txtBabyHeight.setText("--");
                    txtBabyHeightDate.setText("");
                }

                if (baby.latestWeight != null) {
                    txtBabyWeightDate.setVisibility(View.VISIBLE);
                    Types.WeightUnit weightUnit = Types.WeightUnit.valueOf(baby.latestWeight.weightUnit.intValue());
                    if (weightUnit != null) {
                        txtBabyWeight.setText(weightUnit.formatValue2(baby.latestWeight.weightValue()));
                    }
                    txtBabyWeightDate.setText(baby.latestWeight.datetime.toString(DateTimeFormat.forPattern(getString(R.string.date_pattern))));
                } else {
                    txtBabyWeightDate.setVisibility(View.GONE);
                    txtBabyWeight.setText("--");
                    txtBabyWeightDate.setText("");
                }

                // Rows are rebuilt from scratch for each draw, so switching babies never leaves
                // the previous baby's records behind.
                mList.clear();

                PumpingRecordResponse latestPumping;
                // A missing record adds an empty placeholder that binds as dashes; a record older
                // than one month is dropped. Example: pumping 40 days ago plus one month lies
                // about 10 days in the past, so isAfterNow is false and no pumping row appears.
                if ((latestPumping = baby.latestPumping) == null) {
                    mList.add(new PumpingRecordResponse());
                } else if (latestPumping.datetime.plusMonths(1).isAfterNow()) {
                    mList.add(baby.latestPumping);
                }

                BreastFeedingResponse latestBreastFeeding;
                if ((latestBreastFeeding = baby.latestBreastFeeding) == null) {
                    mList.add(new BreastFeedingResponse());
                } else if (latestBreastFeeding.datetime.plusMonths(1).isAfterNow()) {
                    mList.add(baby.latestBreastFeeding);
                }

                BottleFeedingResponse latestBottleFeeding;
                if ((latestBottleFeeding = baby.latestBottleFeeding) == null) {
                    mList.add(new BottleFeedingResponse());
                } else if (latestBottleFeeding.datetime.plusMonths(1).isAfterNow()) {
                    mList.add(baby.latestBottleFeeding);
                }

                listRecord.getAdapter().notifyDataSetChanged();
            }
        }

        // The picker is offered only when more than one baby is stored; with zero or one baby, the
        // name area is made non-clickable.
        final List<SharedPrefUtil.BabyInfo> babyInfoList = SharedPrefUtil.getBabyInfoList(this);
        if (babyInfoList != null && babyInfoList.size() > 1) {
            vBabyPullDown.setVisibility(View.VISIBLE);
            vBabyName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> nameList = new ArrayList<>();
                    int curPos = 0;
                    // curPos ends on the index of the current baby so the picker opens on that
                    // baby; it stays 0 if no id matches.
                    for (int i = 0; i < babyInfoList.size(); i++) {
                        if (babyInfoList.get(i).babyId.equals(mBabyInfo.babyId)) {
                            curPos = i;
                        }
                        if (babyInfoList.get(i).nickname != null && !babyInfoList.get(i).nickname.isEmpty()) {
                            nameList.add(babyInfoList.get(i).nickname);
                        } else {
                            nameList.add(getString(R.string.default_baby_name));
                        }
                    }

                    final NumberPicker picker = new NumberPicker(TopActivity.this);
                    picker.setMinValue(0);
                    // Index range 0 to size minus 1, with the baby names shown in place of the
                    // numbers; the picker's index is then also the position in babyInfoList.
                    picker.setMaxValue(nameList.size() - 1);
                    picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                    picker.setValue(curPos);
                    picker.setWrapSelectorWheel(true);
                    picker.setDisplayedValues(nameList.toArray(new String[0]));

                    LinearLayout layout = new LinearLayout(TopActivity.this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT
                            , ViewGroup.LayoutParams.MATCH_PARENT));
                    layout.addView(picker);

                    AlertDialog.Builder builder = new AlertDialog.Builder(TopActivity.this);
                    builder
                            .setTitle(getString(R.string.select_baby))
                            .setView(layout)
                            .setNegativeButton(getString(R.string.popup_btn_esc), null)
                            .setPositiveButton(getString(R.string.popup_btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Saves the chosen baby as current, then redraws from the
                                    // cached summary without a new request.
                                    SharedPrefUtil.BabyInfo babyInfo = babyInfoList.get(picker.getValue());
                                    SharedPrefUtil.setCurrentBabyInfo(TopActivity.this, babyInfo);
                                    drawScreen(null);
                                }
                            })
                            .show();
                }
            });
        } else {
            vBabyPullDown.setVisibility(View.GONE);
            vBabyName.setOnClickListener(null);
        }
    }

    private void doLogout() {
        SharedPrefUtil.deleteLoginData(this);
        // Login data is cleared before the login screen starts, and this activity finishes so that
        // back does not return to the home screen.
        startActivityForResult(new Intent(this, LoginSelectActivity.class), Constants.LogOut);
        Toast.makeText(this, R.string.logout_ok, Toast.LENGTH_SHORT).show();
        finish();
    }

    private void doWithdraw(String phone) {
        new APIManager(this).withdrawAccount(phone, new APIManager.ApiCallback<BaseResponse>() {
            @Override
            public void onError(String code, String message) {
                // Empty error messages are ignored, so a failure with no message gives the user no
                // feedback at all.
                if (!StringUtils.isEmpty(message)) {
                    ToastUtils.showShort(message);
                }
            }

            @Override
            public void onSucceed(BaseResponse result) {
                SharedPrefUtil.deleteLoginData(TopActivity.this);
                Intent intent = new Intent(TopActivity.this, IntroActivity.class);
                startActivity(intent);
                // finishAffinity closes this activity and the others below it in the task, leaving
                // the intro screen as the only one open.
                finishAffinity();
            }
        });
    }

    public static void replaceNotifications(NotificationResponse.List notificationResponseList, Activity activity) {
        // Every previously reserved notification is cleared first, so the server list fully
        // replaces the local schedule rather than adding to it.
        SharedPrefUtil.removeReservedNotifications(activity);

        if (notificationResponseList.notifications != null) {
            for (int i = 0; i < notificationResponseList.notifications.size(); i++) {
                NotificationResponse r = notificationResponseList.notifications.get(i);
                long time = r.localDatetime.getMillis();
                // The request code is the low 32 bits of the fire time in milliseconds; it is
                // recorded as reserved so that the next replacement can clear it.
                int requestCode = (int) time;
                SharedPrefUtil.addNotificationReserved(activity, requestCode);
                // Each known event type picks its own alarm text; any unrecognized type falls back
                // to the alarm_time3 text.
                if (r.eventType.equals(NotificationResponse.EventType.PUMPING.id)) {
                    LocalNotificationReceiver.sendNotification(activity, activity.getString(R.string.alarm_time1), null, time, requestCode);
                } else if (r.eventType.equals(NotificationResponse.EventType.FEEDING.id)) {
                    LocalNotificationReceiver.sendNotification(activity, activity.getString(R.string.alarm_time2), null, time, requestCode);
                } else if (r.eventType.equals(NotificationResponse.EventType.BREAST_FEEDING.id)) {
                    LocalNotificationReceiver.sendNotification(activity, activity.getString(R.string.alarm_time4), null, time, requestCode);
                } else if (r.eventType.equals(NotificationResponse.EventType.BOTTLE_FEEDING.id)) {
                    LocalNotificationReceiver.sendNotification(activity, activity.getString(R.string.alarm_time5), null, time, requestCode);
                } else {
                    LocalNotificationReceiver.sendNotification(activity, activity.getString(R.string.alarm_time3), null, time, requestCode);
                }
            }
        }
    }

    private void setupNotification() {
        new APIManager(this).getScheduledNotifications(new APIManager.ApiCallback<BaseResponse<NotificationResponse.List>>() {
            @Override
            public void onError(String code, String message) {
                // do nothing
            }

            @Override
            public void onSucceed(BaseResponse<NotificationResponse.List> result) {
                // replaceNotifications clears the reservations again itself, so after this call
                // the list contains only the codes from this response.
                SharedPrefUtil.removeReservedNotifications(TopActivity.this);
                replaceNotifications(result.data, TopActivity.this);
            }
        });
    }

    private void updateInfo() {
        APIManager mgr = new APIManager(this);
        // The previous summary's lastCheckedAt and the stored last_column_modified value are sent
        // back, presumably so the server can report only newer items; both are null on the first
        // run.
        TopNotificationResponse lastResponse = SharedPrefUtil.getLastTopNotification();
        String lastCheckedDatetime = null;
        if (lastResponse != null) {
            lastCheckedDatetime = lastResponse.lastCheckedAt;
        }
        mgr.getTopNotification(lastCheckedDatetime, SharedPrefUtil.getString(this, "last_column_modified"), new APIManager.ApiCallback<BaseResponse<TopNotificationResponse>>() {
            @Override
            public void onError(String code, String message) {
                // do nothing
            }

            @Override
            public void onSucceed(BaseResponse<TopNotificationResponse> result) {
                // The response is drawn before it is cached, so drawScreen sees it as new and
                // stores it in topNotificationResponse.
                drawScreen(result.data);
                SharedPrefUtil.setLastTopNotification(result.data);
            }
        });
    }

    public View.OnClickListener getListenerToMoveActivity(final Class clz, final Bundle args) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes at most one open layer, with the functions overlay taking precedence over
                // the drawer, before navigating, so neither layer is still showing when the user
                // comes back.
                if (vMenuOverlay.getVisibility() == View.VISIBLE) {
                    vMenuOverlay.setVisibility(View.GONE);
                    vFunctions.setVisibility(View.GONE);
                } else if (vDrawer.getVisibility() == View.VISIBLE) {
                    vDrawer.setVisibility(View.GONE);
                }
                moveActivity(clz, args);
            }
        };
    }

    /**
     * Same closing rule as getListenerToMoveActivity, but it opens the URL in whatever app handles
     * ACTION_VIEW; args is not used.
     */
    public View.OnClickListener getListenerToMoveURL(final String url, final Bundle args) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vMenuOverlay.getVisibility() == View.VISIBLE) {
                    vMenuOverlay.setVisibility(View.GONE);
                    vFunctions.setVisibility(View.GONE);
                } else if (vDrawer.getVisibility() == View.VISIBLE) {
                    vDrawer.setVisibility(View.GONE);
                }
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        };
    }

    /**
     * Binds mList rows to the shared outer ViewHolder; each row's concrete type chooses its icon,
     * labels, values and the history screen it opens.
     */
    private class ListAdapter extends RecyclerView.Adapter<ViewHolder> {

        @Override
        public int getItemCount() {
            return mList.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            Object item = mList.get(position);
            Class targetClass = null;
            if (item instanceof PumpingRecordResponse) {
                PumpingRecordResponse data = (PumpingRecordResponse) item;
                targetClass = HistoryActivity.class;
                viewHolder.imgIcon.setImageResource(R.drawable.ic_history_breastpump);
                viewHolder.txtTitle.setText(R.string.pumping_history_title);
                viewHolder.txtKey1.setText(getString(R.string.last));
                viewHolder.txtKey2.setText(getString(R.string.last_pumping_amount));
                viewHolder.txtKey3.setText(getString(R.string.purpose_of_use));

                if (data.datetime != null) {
                    viewHolder.txtValue1.setText(Utils.timePeriodStr(data.datetime, TopActivity.this));

                    // The unit code selects the formatter; if no unit matches, the amount cell is
                    // left unchanged from whatever this recycled view showed before.
                    Types.QuantityUnit quantityUnit = Types.QuantityUnit.valueOf(data.quantityUnit.intValue());
                    if (quantityUnit != null) {
                        viewHolder.txtValue2.setText(quantityUnit.formatValue(data.totalQuantity()));
                    }

                    String strPurposeOfUse = data.purposeString(TopActivity.this);
                    // An empty purpose string is shown as dashes, so that the cell never appears
                    // blank.
                    if (strPurposeOfUse.isEmpty()) {
                        strPurposeOfUse = "--";
                    }
                    viewHolder.txtValue3.setText(strPurposeOfUse);
                } else {
                    viewHolder.txtValue1.setText("--");
                    viewHolder.txtValue2.setText("--");
                    viewHolder.txtValue3.setText("--");
                }
            } else if (item instanceof BreastFeedingResponse) {
                BreastFeedingResponse data = (BreastFeedingResponse) item;
                targetClass = BreastHistoryActivity.class;
                viewHolder.imgIcon.setImageResource(R.drawable.ic_history_breastfeeding);
                viewHolder.txtTitle.setText(R.string.breast_history_title);
                viewHolder.txtKey1.setText(getString(R.string.last));
                viewHolder.txtKey2.setText(getString(R.string.left_breast));
                viewHolder.txtKey3.setText(getString(R.string.right_breast));

                if (data.datetime != null) {
                    viewHolder.txtValue1.setText(Utils.timePeriodStr(data.datetime, TopActivity.this));
                    // Durations arrive as second counts held in strings and are parsed before
                    // formatting.
                    viewHolder.txtValue2.setText(UnitUtils.durationString(Integer.parseInt(data.durationSecLeft)));
                    viewHolder.txtValue3.setText(UnitUtils.durationString(Integer.parseInt(data.durationSecRight)));
                } else {
                    viewHolder.txtValue1.setText("--");
                    viewHolder.txtValue2.setText("--");
                    viewHolder.txtValue3.setText("--");
                }
            } else if (item instanceof BottleFeedingResponse) {
                BottleFeedingResponse data = (BottleFeedingResponse) item;
                targetClass = BottleHistoryActivity.class;
                viewHolder.imgIcon.setImageResource(R.drawable.ic_history_bottlefeeding);
                viewHolder.txtTitle.setText(R.string.bottle_history_title);
                viewHolder.txtKey1.setText(getString(R.string.last));
                viewHolder.txtKey2.setText(getString(R.string.feeding_amount));
                viewHolder.txtKey3.setText(getString(R.string.feeding_type));

                if (data.datetime != null) {
                    viewHolder.txtValue1.setText(Utils.timePeriodStr(data.datetime, TopActivity.this));

                    Types.QuantityUnit quantityUnit = Types.QuantityUnit.valueOf(data.quantityUnit.intValue());
                    if (quantityUnit != null) {
                        viewHolder.txtValue2.setText(quantityUnit.formatValue(data.quantityValue()));
                    }

                    String strPurposeOfUse = data.feedingTypeString(TopActivity.this);
                    if (strPurposeOfUse.isEmpty()) {
                        strPurposeOfUse = "--";
                    }
                    viewHolder.txtValue3.setText(strPurposeOfUse);
                } else {
                    viewHolder.txtValue1.setText("--");
                    viewHolder.txtValue2.setText("--");
                    viewHolder.txtValue3.setText("--");
                }
            }

            // Copied into a final local so the click listener can capture it; the bound position
            // is sent under the image-position key.
            final Class finalTargetClass = targetClass;
            viewHolder.self.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(TopActivity.this, finalTargetClass);
                    intent.putExtra(Constants.BUNDLE_IMAGE_POSITION_KEY, position);
                    startActivity(intent);
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(TopActivity.this).
                    inflate(R.layout.top_record_item, parent, false);
            // Uses the activity-level ViewHolder, which exposes the icon, title and three
            // key-value pairs this adapter needs.
            return new TopActivity.ViewHolder(view);
        }
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        View self;

        ImageView imgIcon;
        TextView txtTitle;
        TextView txtKey1;
        TextView txtKey2;
        TextView txtKey3;
        TextView txtValue1;
        TextView txtValue2;
        TextView txtValue3;

        public ViewHolder(View v) {
            super(v);
            self = v;
            this.imgIcon = self.findViewById(R.id.img_icon);
            this.txtTitle = self.findViewById(R.id.txt_title);
            this.txtKey1 = self.findViewById(R.id.txt_key1);
            this.txtKey2 = self.findViewById(R.id.txt_key2);
            this.txtKey3 = self.findViewById(R.id.txt_key3);
            this.txtValue1 = self.findViewById(R.id.txt_value1);
            this.txtValue2 = self.findViewById(R.id.txt_value2);
            this.txtValue3 = self.findViewById(R.id.txt_value3);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the functions overlay first, then the drawer; only when neither is
                // open does the default back handling run. Returning false after closing a layer
                // keeps the activity open.
                if (vMenuOverlay.getVisibility() == View.VISIBLE) {
                    vMenuOverlay.setVisibility(View.GONE);
                    vFunctions.setVisibility(View.GONE);
                } else if (vDrawer.getVisibility() == View.VISIBLE) {
                    vDrawer.setVisibility(View.GONE);
                } else {
                    return super.onKeyDown(keyCode, event);
                }
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TopActivity.class.getSimpleName(), "onResume");
    }


    /**
     * Shows the app update dialog.
     * hasEsc  whether a cancel button is shown
     */
    protected CommonDialog showDownloadAlert(String title, String message, final boolean hasEsc, CommonDialog.OnOkClickListener onOkClickListener, final CommonDialog.OnEscClickListener onEscClickListener) {
        // Returns null without showing anything once the activity is finishing or destroyed, so
        // callers must allow for a null dialog.
        if (isFinishing() || isDestroyed())
            return null;

        final CommonDialog dialog = new CommonDialog(this);

        //设置确定按钮监听
        dialog.setOnOkClickListener(onOkClickListener);
        // A mandatory update passes no cancel text, and no cancel listener is attached, so the
        // only action left is download.
        if (!hasEsc) {
            dialog.showDialog(title, message, null, getString(R.string.popup_btn_download), false);
        } else {
            dialog.showDialog(title, message, getString(R.string.popup_btn_esc), getString(R.string.popup_btn_download), false);

            dialog.setOnEscClickListener(onEscClickListener);
        }

        return dialog;
    }
}
