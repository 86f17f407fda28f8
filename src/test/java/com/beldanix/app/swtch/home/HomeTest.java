/*
 * Robolectric tests that drive the home screen and the screens it opens against a stub API server
 * running inside the test. Each test gets a new ApiServer in setUp, which tearDown stops. Most
 * tests then call seed, which creates a signed-in user, babies and records through the app's own
 * API calls. They then call launch, which runs IntroActivity until it hands over to TopActivity
 * with the dashboard filled. Screens are driven by view clicks and dialog buttons, while
 * Screens.waitUntil or an idled main looper lets asynchronous replies land. Outcomes are checked
 * on views, on started intents, on the latest toast, on shadows of system services, and by reading
 * server state back through the same API.
 */
package com.beldanix.app.swtch.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.Settings;
import com.beldanix.app.swtch.activity.alarm.AlarmActivity;
import com.beldanix.app.swtch.activity.alarm.AlarmCreateActivity;
import com.beldanix.app.swtch.activity.bottle_feeding.BottleFeedingActivity;
import com.beldanix.app.swtch.activity.bottle_feeding.BottleHistoryActivity;
import com.beldanix.app.swtch.activity.breast_feeing.BreastFeedingActivity;
import com.beldanix.app.swtch.activity.breast_feeing.BreastHistoryActivity;
import com.beldanix.app.swtch.activity.device.DeviceTypeActivity;
import com.beldanix.app.swtch.activity.etc.ColumnActivity;
import com.beldanix.app.swtch.activity.etc.FaqActivity;
import com.beldanix.app.swtch.activity.etc.InfoActivity;
import com.beldanix.app.swtch.activity.etc.LicenceInfoActivity;
import com.beldanix.app.swtch.activity.etc.ShowTermsActivity;
import com.beldanix.app.swtch.activity.etc.TutorialActivity;
import com.beldanix.app.swtch.activity.gallery.GalleryActivity;
import com.beldanix.app.swtch.activity.gallery.GalleryEditActivity;
import com.beldanix.app.swtch.activity.growth.GrowthViewActivity;
import com.beldanix.app.swtch.activity.inventory.InventoryActivity;
import com.beldanix.app.swtch.activity.login.LoginSelectActivity;
import com.beldanix.app.swtch.activity.main.IntroActivity;
import com.beldanix.app.swtch.activity.main.PlaySlideshowActivity;
import com.beldanix.app.swtch.activity.main.TopActivity;
import com.beldanix.app.swtch.activity.myprofile.MyProfileActivity;
import com.beldanix.app.swtch.activity.myprofile.PwChangeActivity;
import com.beldanix.app.swtch.activity.pumping.HistoryActivity;
import com.beldanix.app.swtch.activity.pumping.RecordActivity;
import com.beldanix.app.swtch.common.LocalNotificationReceiver;
import com.beldanix.app.swtch.data.net.HttpMsg;
import com.beldanix.app.swtch.data.net.model.BabyListResponse;
import com.beldanix.app.swtch.data.net.model.BabyRequest;
import com.beldanix.app.swtch.data.net.model.BabyResponse;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.BottleFeedingRequest;
import com.beldanix.app.swtch.data.net.model.BreastFeedingRequest;
import com.beldanix.app.swtch.data.net.model.GrowthRecordRequest;
import com.beldanix.app.swtch.data.net.model.LoginRequest;
import com.beldanix.app.swtch.data.net.model.NotificationRequest;
import com.beldanix.app.swtch.data.net.model.NotificationResponse;
import com.beldanix.app.swtch.data.net.model.PumpingRecordRequest;
import com.beldanix.app.swtch.data.net.model.Types;
import com.beldanix.app.swtch.data.net.model.UserProfileRequest;
import com.beldanix.app.swtch.data.net.model.UserProfileResponse;
import com.beldanix.app.swtch.pumping.PumpingChartTest;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.widget.PigeonDrawerLayout;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import stubs.api.ApiServer;

/** Jobs 15-22, 44-45, 54-60: the home screen, its menu and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * PHONE is both the sign-in id and the confirmation text typed into the withdrawal dialog, and
     * PASSWORD is the old password in the password-change tests, so changing either changes what
     * those dialogs accept.
     */
    private static final String PHONE = "13800138000", PASSWORD = "secret12";
    /**
     * A new server for each test keeps accounts and records from one test out of the next.
     */
    private ApiServer server;
    private Application app;

    @Before
    public void setUp() {
        server = ApiServer.start();
        app = RuntimeEnvironment.getApplication();
        Screens.startJoda();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones too, so the next test's server starts empty.
        server.stop();
    }

    /**
     * A signed-in user with a profile, the named babies (10 days old) and, for the first baby,
     * one breast, bottle and growth record of 2 hours ago; a pumping session of 2 days ago kept in
     * the fridge (1 day), so one message. All through the app's own APIManager.
     */
    private void seed(String... babies) {
        // Signing in first makes every later call in seed act for this account.
        Screens.signIn(server, PHONE, PASSWORD);
        UserProfileRequest profile = new UserProfileRequest();
        profile.age = 30;
        // Tests below rely on the profile country being "cn": the no-baby profile test waits for
        // that text, and the profile test reads "cn" back after picking the first country.
        profile.country = "cn";
        Screens.call((api, cb) -> api.updateProfile(profile, cb));
        // Holds the id of the first baby created; only that baby gets breast, bottle and growth
        // records, so any later baby has none.
        String firstId = null;
        for (String name : babies) {
            BabyRequest baby = new BabyRequest();
            baby.nickname = name;
            baby.gender = 1;
            // Both birthday fields get the same date 10 days back, which the dashboard shows as
            // "10 days".
            baby.birthday = baby.dateOfBirth = DateTime.now().minusDays(10).toString("yyyy-MM-dd");
            String id = Screens.<BaseResponse.Create>call((api, cb) -> api.createBaby(baby, cb)).id;
            firstId = firstId == null ? id : firstId;
        }
        // Breast, bottle and growth records are stamped at this time, 2 hours back, and the
        // pumping session two days before it, which gives the "2 hours ago" and "2 days ago" rows.
        DateTime at = DateTime.now().minusHours(2);
        PumpingRecordRequest.Create pumping = new PumpingRecordRequest.Create();
        // The pumping request takes its times as offset-formatted strings, unlike the other
        // requests, which take DateTime values; the device time reuses the same string.
        pumping.datetime = at.minusDays(2).toString("yyyy-MM-dd'T'HH:mm:ssZZ");
        pumping.createdDatetimeOnDevice = pumping.datetime;
        // Left 60 plus right 40 gives the 100 that the dashboard's first row shows as "100 ml".
        pumping.quantityLeft = "60";
        pumping.quantityRight = "40";
        pumping.quantityUnit = 0;
        pumping.purpose = 1;
        pumping.preservationStatus = 1;
        pumping.preservationType = 2;
        Screens.call((api, cb) -> api.createPumpingRecord(pumping, cb));
        BreastFeedingRequest.Create breast = new BreastFeedingRequest.Create();
        breast.datetime = breast.createdDatetimeOnDevice = at;
        breast.durationSecLeft = 300;
        breast.durationSecRight = 420;
        // A separate final copy is needed because the lambdas below can't capture firstId, which
        // the loop reassigns.
        String babyId = firstId;
        Screens.call((api, cb) -> api.createBreastFeeding(babyId, breast, cb));
        BottleFeedingRequest.Create bottle = new BottleFeedingRequest.Create();
        bottle.datetime = bottle.createdDatetimeOnDevice = at;
        // This quantity appears on the dashboard's third row as "80 ml".
        bottle.quantity = "80";
        bottle.quantityUnit = 0;
        bottle.feedingType = 1;
        Screens.call((api, cb) -> api.createBottleFeeding(babyId, bottle, cb));
        GrowthRecordRequest.Create growth = new GrowthRecordRequest.Create();
        growth.datetime = growth.createdDatetimeOnDevice = at;
        // Sent in kilograms and centimetres; the dashboard shows them as "4200 g" and "55.0 cm".
        growth.weight = "4.2";
        growth.height = "55";
        Screens.call((api, cb) -> api.createGrowthRecord(babyId, growth, cb));
    }

    /** The app from its launcher: Intro, then Top once the dashboard has drawn. */
    private TopActivity launch() {
        // setup() takes the activity through create, start and resume, as a launch from the home
        // screen would.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Intro finishes only after it has moved on, so the started activity is looked up once it
        // is finishing.
        Screens.waitUntil(intro::isFinishing);
        TopActivity top = Screens.next(intro, TopActivity.class);
        // The count of 3 matches the pumping, breast and bottle entries seed creates, so launch is
        // only usable after seed; the profile test without babies opens its screen directly
        // instead.
        Screens.waitUntil(() -> ((RecyclerView) top.findViewById(R.id.list_record)).getAdapter().getItemCount() == 3);
        return top;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A spec of 0 is UNSPECIFIED, and the explicit layout forces rows to be created and bound
     * without a drawn frame. getChildAt(row) is the row-th laid-out child, which matches the
     * adapter position only while the list sits at its top.
     */
    private static String rowText(RecyclerView list, int row, int id) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void dashboardShowsBabyGrowthRecordsAndMessages() {
        seed("Mei");
        TopActivity top = launch();
        assertEquals("Mei", text(top, R.id.txt_baby_name));
        assertEquals("10 days", text(top, R.id.baby_age));
        assertEquals("4200 g", text(top, R.id.baby_weight));
        assertEquals("55.0 cm", text(top, R.id.baby_height));
        RecyclerView records = top.findViewById(R.id.list_record);
        assertEquals("2 days ago", rowText(records, 0, R.id.txt_value1));
        assertEquals("100 ml", rowText(records, 0, R.id.txt_value2));
        assertEquals("2 hours ago", rowText(records, 1, R.id.txt_value1));
        assertEquals("05:00", rowText(records, 1, R.id.txt_value2));
        assertEquals("80 ml", rowText(records, 2, R.id.txt_value2));
        assertEquals("1 stored milk is past the use-by alert.", rowText(top.findViewById(R.id.list_notification), 0, R.id.txt_message));
    }

    /** The first view of a class under root (a dialog's picker). */
    private static <T extends View> T find(View root, Class<T> c) {
        // Depth-first search that returns root itself when it matches and null when nothing under
        // root does.
        if (c.isInstance(root)) return c.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T t = find(((ViewGroup) root).getChildAt(i), c);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Idling after the click runs what the click posted before the test asserts.
     */
    private static void tap(Dialog d, int id) {
        d.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The latest toast's text, from Toast.makeText or from utilcodex's ToastUtils (own view). */
    private static String toast() {
        // Idling first lets toasts that replies post to the main looper show before the latest one
        // is read.
        ShadowLooper.idleMainLooper();
        Toast t = ShadowToast.getLatestToast();
        String text = ShadowToast.getTextOfLatestToast();
        // The shadow's text is null for a toast built around its own view; the text is then read
        // from that view's message TextView. When no toast exists at all, null is returned.
        return text != null || t == null ? text : ((TextView) t.getView().findViewById(android.R.id.message)).getText().toString();
    }

    private static Intent started(Activity a) {
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // starts; a click that starts nothing fails here.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull(i);
        return i;
    }

    private NotificationResponse.List alarms() {
        return Screens.call((api, cb) -> api.getNotifications(cb));
    }

    /**
     * Every alarm made here repeats and carries the current device time; timing 1 is the by-time
     * kind and 2 the by-interval kind, as alarmsAreCreatedByTimeAndByInterval tells them apart.
     */
    private void addAlarm(int timing, NotificationResponse.EventType event, String time) {
        NotificationRequest.Create n = new NotificationRequest.Create();
        n.timingType = timing;
        n.eventType = event.id;
        n.time = time;
        n.repeatFlag = true;
        n.localDatetime = DateTime.now();
        Screens.call((api, cb) -> api.createNotification(n, cb));
    }

    @Test
    public void babySwitcherRedrawsForThePickedBaby() {
        seed("Mei", "Ken");
        TopActivity top = launch();
        top.findViewById(R.id.layout_baby_name).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picker value 1 is the second baby seeded, Ken, who has no growth record, hence the "--"
        // height.
        find(d.getWindow().getDecorView(), NumberPicker.class).setValue(1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Ken", text(top, R.id.txt_baby_name));
        assertEquals("--", text(top, R.id.baby_height));
        assertEquals("Ken", SharedPrefUtil.getCurrentBabyInfo(app).nickname);
    }

    @Test
    public void menuItemsOpenTheirScreensAndUrlItemsABrowser() {
        seed("Mei");
        TopActivity top = launch();
        // This button shows the functions panel; after the menu items below are clicked it is
        // checked to be hidden again.
        top.findViewById(R.id.menu_functions).performClick();
        assertEquals(View.VISIBLE, top.findViewById(R.id.layout_functions).getVisibility());
        int[] items = {R.id.menu_pumping, R.id.menu_breast, R.id.menu_bottle, R.id.menu_growth, R.id.menu_inventory,
                R.id.menu_pumping_history, R.id.menu_breast_history, R.id.menu_bottle_history, R.id.menu_photo,
                R.id.menu_alarm, R.id.menu_profile, R.id.menu_register_device, R.id.menu_app_usage, R.id.menu_app_info};
        Class<?>[] screens = {RecordActivity.class, BreastFeedingActivity.class, BottleFeedingActivity.class,
                GrowthViewActivity.class, InventoryActivity.class, HistoryActivity.class, BreastHistoryActivity.class,
                BottleHistoryActivity.class, GalleryEditActivity.class, AlarmActivity.class, MyProfileActivity.class,
                DeviceTypeActivity.class, TutorialActivity.class, InfoActivity.class};
        // items[i] must start screens[i], so the two arrays have to stay the same length and in
        // the same order.
        for (int i = 0; i < items.length; i++) {
            top.findViewById(items[i]).performClick();
            assertEquals(screens[i].getName(), started(top).getComponent().getClassName());
        }
        assertEquals(View.GONE, top.findViewById(R.id.layout_functions).getVisibility());
        int[] urlItems = {R.id.menu_terms, R.id.menu_faq, R.id.menu_cn_chat, R.id.menu_cn_instruction};
        String[] urls = {Settings.TERMS_URL, Settings.FAQ_URL,
                "http://chat.vendor.example/chatClient/chatbox.jsp?companyID=0000&configID=0",
                "https://www.vendor.example/pvh5/index.html#/detail/113"};
        for (int i = 0; i < urlItems.length; i++) {
            // Only before the FAQ item is btn_open clicked; the other link items are clicked
            // directly.
            if (i == 1) top.findViewById(R.id.btn_open).performClick();
            top.findViewById(urlItems[i]).performClick();
            Intent view = started(top);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
        // After the link items the drawer layout is expected to be hidden.
        assertEquals(View.GONE, top.findViewById(R.id.layout_drawer).getVisibility());
    }

    @Test
    public void logoutClearsSignInAndOpensLoginSelect() {
        seed("Mei");
        TopActivity top = launch();
        top.findViewById(R.id.menu_logout).performClick();
        // The logout asks for confirmation, and only btn_ok on that dialog clears the sign-in.
        tap(ShadowDialog.getLatestDialog(), R.id.btn_ok);
        assertFalse(SharedPrefUtil.isLoggedIn());
        assertTrue(top.isFinishing());
        Screens.next(top, LoginSelectActivity.class);
    }

    @Test
    public void withdrawalDeletesTheAccountAndReturnsToIntro() {
        seed("Mei");
        TopActivity top = launch();
        top.findViewById(R.id.menu_withdraw).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edit_content)).setText(PHONE);
        tap(d, R.id.btn_ok);
        Screens.waitUntil(() -> !SharedPrefUtil.isLoggedIn());
        assertEquals(IntroActivity.class.getName(), started(top).getComponent().getClassName());
        server.addAccount(PHONE, PASSWORD); // the phone is free again
    }

    @Test
    public void withdrawalRefusesABlankOrMalformedPhone() {
        seed("Mei");
        TopActivity top = launch();
        top.findViewById(R.id.menu_withdraw).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // A blank entry and a malformed number both get the same phone_error toast, and the dialog
        // is used again for the second try.
        for (String phone : new String[]{" ", "2380013800"}) {
            ((EditText) d.findViewById(R.id.edit_content)).setText(phone);
            tap(d, R.id.btn_ok);
            assertEquals(top.getString(R.string.phone_error), toast());
        }
        assertTrue(SharedPrefUtil.isLoggedIn());
        // A refused withdrawal starts no screen, unlike the accepted one that opens Intro.
        assertNull(shadowOf(top).getNextStartedActivity());
    }

    @Test
    public void shareWritesAPngAndOffersItThroughTheFileProvider() throws Exception {
        seed("Mei");
        TopActivity top = launch();
        top.findViewById(R.id.btnShare).performClick();
        // The chooser wraps the actual send intent in EXTRA_INTENT, and that intent carries the
        // file's content URI in EXTRA_STREAM.
        Intent chooser = started(top);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.beldanix.app.swtch.cn.fileprovider", uri.getAuthority());
        // The share must leave exactly one file in files/shared_files, and the offered URI's path
        // must end with its name.
        File[] files = new File(app.getFilesDir(), "shared_files").listFiles();
        assertEquals(1, files.length);
        assertTrue(uri.getPath().endsWith("/" + files[0].getName()));
        // A PNG starts with one non-ASCII byte followed by the letters PNG, so bytes 1 to 3 are
        // decoded as ASCII and compared.
        byte[] head = new byte[4];
        try (FileInputStream in = new FileInputStream(files[0])) {
            assertEquals(4, in.read(head));
        }
        assertEquals("PNG", new String(head, 1, 3, "US-ASCII"));
    }

    @Test
    public void scheduledReminderSetsAnAlarmThatPostsTheEventsText() {
        seed("Mei");
        // The reminder is sent as "HH:mm" only, so seconds and milliseconds are cleared to let the
        // trigger time match exactly. For example, now at 10:17:42.500 gives 12:17:00.000, sent as
        // "12:17".
        DateTime at = DateTime.now().plusHours(2).withSecondOfMinute(0).withMillisOfSecond(0);
        addAlarm(1, NotificationResponse.EventType.PUMPING, at.toString("HH:mm"));
        launch();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Launching the app schedules the server's alarm, and the test waits until exactly one is
        // scheduled.
        Screens.waitUntil(() -> alarms.getScheduledAlarms().size() == 1);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(at.getMillis(), alarm.triggerAtTime);
        // The saved intent of the alarm's PendingIntent goes straight to the receiver, as the
        // system would deliver it at the trigger time.
        new LocalNotificationReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.alarm_time1), shadowOf(posted.get(0)).getContentTitle());
    }

    @Test
    public void alarmListShowsRepeatTextAndDeletes() {
        seed("Mei");
        // One by-time alarm at 07:30 and one interval alarm of "03:00", which the list must show
        // as "3h interval".
        addAlarm(1, NotificationResponse.EventType.PUMPING, "07:30");
        addAlarm(2, NotificationResponse.EventType.BOTTLE_FEEDING, "03:00");
        TopActivity top = launch();
        top.findViewById(R.id.menu_alarm).performClick();
        AlarmActivity list = Screens.next(top, AlarmActivity.class);
        RecyclerView rows = list.findViewById(R.id.recycler_view);
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        // Row order is not assumed: daily is the index of the pumping (by-time) row and 1 - daily
        // the interval row.
        int daily = rowText(rows, 0, R.id.txt_type).equals(list.getString(R.string.event_type_pumping)) ? 0 : 1;
        // The first 11 characters of the date text are dropped, and the rest must be the HH:mm
        // time.
        assertEquals("07:30", rowText(rows, daily, R.id.tx_date).substring(11));
        assertEquals(list.getString(R.string.alarm_daily), rowText(rows, daily, R.id.txt_repeat));
        assertEquals("3h interval", rowText(rows, 1 - daily, R.id.txt_repeat));
        // Deleting the daily row must leave exactly the interval alarm, both in the list and on
        // the server.
        rows.getChildAt(daily).findViewById(R.id.btnDelete).performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.btn_ok);
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 1);
        assertEquals(1, alarms().notifications.size());
        assertEquals("03:00", alarms().notifications.get(0).time);
    }

    @Test
    public void alarmsAreCreatedByTimeAndByInterval() {
        seed("Mei");
        TopActivity top = launch();
        top.findViewById(R.id.menu_alarm).performClick();
        AlarmActivity list = Screens.next(top, AlarmActivity.class);
        list.findViewById(R.id.create_by_time).performClick();
        AlarmCreateActivity create = Screens.next(list, AlarmCreateActivity.class);
        create.findViewById(R.id.layout_event).performClick();
        // btn_top picks the pumping event, as the saved eventType assertion confirms.
        tap(ShadowDialog.getLatestDialog(), R.id.btn_top);
        create.findViewById(R.id.layout_time).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Hour 7 and minute 5 must reach the server as "07:05".
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        create.findViewById(R.id.btn_alarm_save).performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.btn_ok);
        Screens.waitUntil(create::isFinishing);

        list.findViewById(R.id.create_by_interval).performClick();
        AlarmCreateActivity interval = Screens.next(list, AlarmCreateActivity.class);
        interval.findViewById(R.id.layout_event).performClick();
        // btn_bottom picks bottle feeding for the interval alarm.
        tap(ShadowDialog.getLatestDialog(), R.id.btn_bottom);
        interval.findViewById(R.id.layout_time).performClick();
        AlertDialog hours = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picker value 3 becomes the interval time "03:00".
        find(hours.getWindow().getDecorView(), NumberPicker.class).setValue(3);
        hours.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        interval.findViewById(R.id.btn_alarm_save).performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.btn_ok);
        Screens.waitUntil(interval::isFinishing);

        List<NotificationResponse> saved = alarms().notifications;
        assertEquals(2, saved.size());
        // The server's list order is not assumed; the two saved alarms are told apart by
        // timingType.
        NotificationResponse byTime = saved.get(0).timingType == 1 ? saved.get(0) : saved.get(1);
        NotificationResponse byInterval = saved.get(0) == byTime ? saved.get(1) : saved.get(0);
        assertEquals("07:05", byTime.time);
        assertEquals(Integer.valueOf(NotificationResponse.EventType.PUMPING.id), byTime.eventType);
        assertEquals("03:00", byInterval.time);
        assertEquals(Integer.valueOf(2), byInterval.timingType);
        assertEquals(Integer.valueOf(NotificationResponse.EventType.BOTTLE_FEEDING.id), byInterval.eventType);
    }

    @Test
    public void alarmCreateRefusesAMissingPurposeOrTime() {
        seed("Mei");
        // Timing type 2 opens the interval form directly, without going through AlarmActivity.
        Intent intent = new Intent(app, AlarmCreateActivity.class).putExtra(AlarmCreateActivity.PARAM_TIMING_TYPE_KEY, 2);
        AlarmCreateActivity create = Robolectric.buildActivity(AlarmCreateActivity.class, intent).setup().get();
        // With nothing chosen, the purpose is checked first; with a purpose chosen, saving still
        // stops at the missing time, and nothing reaches the server.
        create.findViewById(R.id.btn_alarm_save).performClick();
        assertEquals(create.getString(R.string.alarm_choose_purpose), toast());
        create.findViewById(R.id.layout_event).performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.btn_center);
        create.findViewById(R.id.btn_alarm_save).performClick();
        assertEquals(create.getString(R.string.alarm_choose_time), toast());
        assertFalse(create.isFinishing());
        assertTrue(alarms().notifications.isEmpty());
    }

    /** A PNG of the given size under files/gallery, as the gallery keeps its photos. */
    private void photo(String name, int size) throws Exception {
        // Each photo is a size-by-size square PNG, so the shown bitmap's width tells which photo
        // is on screen.
        File dir = new File(app.getFilesDir(), "gallery");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static int shownWidth(ImageView v) {
        return ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void photoStripOpensTheSlideshowOrTheGalleryEditor() throws Exception {
        seed("Mei");
        launch();
        photo("a.png", 4);
        photo("b.png", 8);
        // The names are added to the stored PhotoData in the order a, b, which the slideshow must
        // show as widths 4 and then 8.
        SharedPrefUtil.PhotoData photos = SharedPrefUtil.getPhotoData(app);
        photos.photos.addAll(Arrays.asList("a.png", "b.png"));
        SharedPrefUtil.setPhotoData(app, photos);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // With two photos stored, the third slot opens the gallery editor while the first opens
        // the slideshow.
        gallery.findViewById(R.id.img_baby_3).performClick();
        assertEquals(GalleryEditActivity.class.getName(), started(gallery).getComponent().getClassName());
        gallery.findViewById(R.id.img_baby_1).performClick();
        PlaySlideshowActivity show = Screens.next(gallery, PlaySlideshowActivity.class);
        ImageView image = show.findViewById(R.id.image);
        assertEquals(4, shownWidth(image));
        // Each 2-second step shows the next photo, and after the last one it wraps to the first:
        // widths 4, 8, 4.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(8, shownWidth(image));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(4, shownWidth(image));
    }

    @Test
    public void slideshowWithNoPhotosOpensEmpty() {
        // Without seed no photos are stored, and after one slide interval the image still has no
        // drawable.
        PlaySlideshowActivity show = Robolectric.buildActivity(PlaySlideshowActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(((ImageView) show.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void topMenuButtonOpensTheSideMenu() {
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        // The top menu button is made visible before it is clicked.
        info.btnTopMenuVisible();
        info.findViewById(R.id.btn_top_menu).performClick();
        assertFalse(info.isFinishing());
        PigeonDrawerLayout drawer = info.findViewById(R.id.drawer_layout);
        // The test looper draws no frames, so 30 rounds of computeScroll with 20 ms each, 600 ms
        // in all, move the drawer's slide along until it is open.
        for (int frame = 0; frame < 30; frame++) { // the frames that draw the slide
            drawer.computeScroll();
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(drawer.isDrawerOpen());
    }

    /**
     * Waits for baby1_item with one baby and baby2_item otherwise, so a count of 2 waits until
     * both babies are shown.
     */
    private MyProfileActivity profile(TopActivity top, int babies) {
        top.findViewById(R.id.menu_profile).performClick();
        MyProfileActivity profile = Screens.next(top, MyProfileActivity.class);
        Screens.waitUntil(() -> profile.findViewById(babies == 1 ? R.id.baby1_item : R.id.baby2_item).getVisibility() == View.VISIBLE);
        return profile;
    }

    private List<BabyResponse> babies() {
        return Screens.<BabyListResponse>call((api, cb) -> api.getBabies(cb)).babies;
    }

    @Test
    public void profileEditsAddsUpToTheLimitAndDeletesABaby() {
        seed("Mei");
        // Setting "jp" first means picking the first country visibly changes the profile to China,
        // which is then saved back as "cn".
        UserProfileRequest elsewhere = new UserProfileRequest();
        elsewhere.country = "jp";
        Screens.call((api, cb) -> api.updateProfile(elsewhere, cb));
        TopActivity top = launch();
        MyProfileActivity profile = profile(top, 1);
        PumpingChartTest.pick(profile, R.id.country_layout, 0);
        assertEquals("中国", text(profile, R.id.country_text));
        View baby1 = profile.findViewById(R.id.baby1_item), baby2 = profile.findViewById(R.id.baby2_item);
        ((EditText) baby1.findViewById(R.id.edit_baby_nickname)).setText("Mei Mei");
        profile.findViewById(R.id.add_baby_btn).performClick();
        assertEquals(View.VISIBLE, baby2.getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.add_baby_btn).getVisibility()); // 2 babies at most (CN)
        ((EditText) baby2.findViewById(R.id.edit_baby_nickname)).setText("Ken");
        baby2.findViewById(R.id.btn_baby_man).performClick();
        profile.findViewById(R.id.btn_save).performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.btn_ok);
        Screens.waitUntil(profile::isFinishing);
        List<BabyResponse> saved = babies();
        // Babies come back in creation order: the renamed first baby, then the new one.
        assertEquals(Arrays.asList("Mei Mei", "Ken"), Arrays.asList(saved.get(0).nickname, saved.get(1).nickname));
        assertEquals("cn", Screens.<UserProfileResponse>call((api, cb) -> api.getProfile(cb)).country);

        MyProfileActivity again = profile(top, 2);
        again.findViewById(R.id.baby2_item).findViewById(R.id.btn_delete).performClick();
        // The delete goes through two dialogs in turn, each answered with its neutral button on
        // the latest dialog.
        for (int i = 0; i < 2; i++) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            ShadowLooper.idleMainLooper();
        }
        Screens.waitUntil(again::isFinishing);
        List<BabyResponse> left = babies();
        assertEquals(1, left.size());
        assertEquals("Mei Mei", left.get(0).nickname);
    }

    @Test
    public void theLastBabyCannotBeDeleted() {
        seed("Mei", "Ken");
        MyProfileActivity profile = profile(launch(), 2);
        // Index 1 is Ken, the second baby seeded.
        String ken = babies().get(1).id;
        Screens.call((api, cb) -> api.deleteBaby(ken, cb)); // deleted elsewhere: Mei is the last one now
        profile.findViewById(R.id.baby1_item).findViewById(R.id.btn_delete).performClick();
        for (int i = 0; i < 2; i++) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The refusal shows the message HttpMsg gives for that server code; the screen stays open
        // and the server still has one baby.
        Screens.waitUntil(() -> HttpMsg.getMsg(200020009).equals(toast()));
        assertFalse(profile.isFinishing());
        assertEquals(1, babies().size());
    }

    @Test
    public void profileSendsTheUnitsPickedOnScreen() {
        seed("Mei");
        MyProfileActivity profile = profile(launch(), 1);
        // Picking pounds and feet on screen must reach the server as UNIT_LB and UNIT_FT.
        profile.findViewById(R.id.radio_weight_lb).performClick();
        profile.findViewById(R.id.radio_height_ft).performClick();
        profile.findViewById(R.id.btn_save).performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.btn_ok);
        Screens.waitUntil(profile::isFinishing);
        UserProfileResponse saved = Screens.call((api, cb) -> api.getProfile(cb));
        assertEquals(Types.WeightUnit.UNIT_LB, saved.weightUnit);
        assertEquals(Types.HeightUnit.UNIT_FT, saved.heightUnit);
    }

    /** A user with a profile and no baby on the server: the profile shows no baby and offers to add one. */
    @Test
    public void profileOpensWithNoBabyOnTheServer() {
        // No seed and no launch here: launch waits for dashboard rows that only seed creates.
        Screens.signIn(server, PHONE, PASSWORD);
        UserProfileRequest request = new UserProfileRequest();
        request.country = "cn";
        Screens.call((api, cb) -> api.updateProfile(request, cb));
        MyProfileActivity profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        // The country text reading "cn" shows the profile has loaded before the baby views are
        // checked.
        Screens.waitUntil(() -> text(profile, R.id.country_text).equals("cn"));
        assertEquals(View.GONE, profile.findViewById(R.id.baby1_item).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.add_baby_btn).getVisibility());
    }

    /**
     * Seeds, launches and walks Top, then Profile, then the password button, so each password test
     * starts on that screen.
     */
    private PwChangeActivity pwChange() {
        seed("Mei");
        MyProfileActivity profile = profile(launch(), 1);
        profile.findViewById(R.id.btn_pw_change).performClick();
        return Screens.next(profile, PwChangeActivity.class);
    }

    private static void typePasswords(Activity a, String old, String neu, String again) {
        ((EditText) a.findViewById(R.id.edit_old_pw)).setText(old);
        ((EditText) a.findViewById(R.id.edit_new_pw)).setText(neu);
        ((EditText) a.findViewById(R.id.edit_new_pw_check)).setText(again);
        // Valid input brings up a confirmation dialog, which callers confirm with btn_ok; invalid
        // input shows a toast instead.
        a.findViewById(R.id.change_password).performClick();
    }

    @Test
    public void passwordChangeTakesTheNewPassword() {
        PwChangeActivity pw = pwChange();
        typePasswords(pw, PASSWORD, "newpass34", "newpass34");
        tap(ShadowDialog.getLatestDialog(), R.id.btn_ok);
        Screens.waitUntil(pw::isFinishing);
        LoginRequest login = new LoginRequest();
        login.loginId = PHONE;
        login.password = "newpass34";
        // Logging in with the new password after the screen finishes shows the change reached the
        // server.
        Screens.call((api, cb) -> api.login(login, cb));
    }

    @Test
    public void passwordChangeRefusesEmptyUnequalOrWrongOldPasswords() {
        PwChangeActivity pw = pwChange();
        typePasswords(pw, "", "newpass34", "newpass34");
        assertEquals(pw.getString(R.string.login_old_pw_hint), toast());
        typePasswords(pw, PASSWORD, "", "");
        assertEquals(pw.getString(R.string.login_new_pw_hint), toast());
        typePasswords(pw, PASSWORD, "newpass34", "newpass35");
        assertEquals(pw.getString(R.string.pw_check), toast());
        // A wrong old password passes the on-screen checks and the confirmation, then the server
        // refuses it with the message HttpMsg gives for that code, and the screen stays open.
        typePasswords(pw, "wrong999", "newpass34", "newpass34");
        tap(ShadowDialog.getLatestDialog(), R.id.btn_ok);
        Screens.waitUntil(() -> HttpMsg.getMsg(200020021).equals(toast()));
        assertFalse(pw.isFinishing());
    }

    /** Job 61 on a POST: once the session is refreshed, the change is sent again with the new token. */
    @Test
    public void passwordChangeOnAnExpiredSessionGoesThroughAfterTheRefresh() {
        PwChangeActivity pw = pwChange();
        // Tokens expire before the form is sent, so the change request first meets an expired
        // session.
        server.expireAccessTokens();
        typePasswords(pw, PASSWORD, "newpass34", "newpass34");
        tap(ShadowDialog.getLatestDialog(), R.id.btn_ok);
        Screens.waitUntil(pw::isFinishing);
    }

    @Test
    public void appInfoShowsTheVersionAndOpensLicencesAndLinks() {
        seed("Mei");
        TopActivity top = launch();
        top.findViewById(R.id.menu_app_info).performClick();
        InfoActivity info = Screens.next(top, InfoActivity.class);
        // The version line shows the version name and, in parentheses, the version code.
        assertEquals("ver. 2.0.7 (27)", text(info, R.id.txt_version));
        info.findViewById(R.id.txt_icp_case_number).performClick();
        assertEquals(Settings.ICP_CASE_URL, started(info).getDataString());
        info.findViewById(R.id.txt_licence).performClick();
        LicenceInfoActivity licences = Screens.next(info, LicenceInfoActivity.class);
        RecyclerView rows = licences.findViewById(R.id.recycler_view);
        // The licence list has 13 rows, and the first row's link opens the Apache licence text.
        assertEquals(13, rows.getAdapter().getItemCount());
        assertEquals("Android Support Library", rowText(rows, 0, R.id.txt_title));
        rows.getChildAt(0).findViewById(R.id.txt_link).performClick();
        assertEquals("http://www.apache.org/licenses/LICENSE-2.0.txt", started(licences).getDataString());
    }

    @Test
    public void articlesLoadOnFirstOpenAndOpenTheArticle() {
        seed("Mei");
        launch();
        ColumnActivity column = Robolectric.buildActivity(ColumnActivity.class).setup().get();
        RecyclerView rows = column.findViewById(R.id.recycler_view);
        // Rows hold two articles each, so three articles make 2 rows.
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals("Growth in the first year", rowText(rows, 0, R.id.txt_description));
        View first = rows.getChildAt(0).findViewById(R.id.column1);
        // On the first open the first article carries the new icon.
        assertEquals(View.VISIBLE, first.findViewById(R.id.img_new_icon).getVisibility());
        first.performClick();
        assertEquals("https://app.example/column/3.html", started(column).getDataString());
    }

    /** The row holder that showed two articles, reused for the odd last one, shows no second one. */
    @Test
    public void reusedRowOfTheOddLastArticleShowsNoSecondOne() {
        // Only a sign-in is needed; the article list loads without seeded babies or a launched Top
        // screen.
        Screens.signIn(server, PHONE, PASSWORD);
        ColumnActivity column = Robolectric.buildActivity(ColumnActivity.class).setup().get();
        RecyclerView rows = column.findViewById(R.id.recycler_view);
        Screens.waitUntil(() -> rows.getAdapter().getItemCount() == 2); // three articles
        RecyclerView.Adapter adapter = rows.getAdapter();
        // One holder is bound first to row 0, with two articles, then to row 1, with one; the
        // second article's view must become INVISIBLE instead of keeping what the first bind
        // showed.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.INVISIBLE, holder.itemView.findViewById(R.id.column2).getVisibility());
    }

    @Test
    public void faqPageLoadsAndSupportLinksOpenOutside() {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        WebView web = faq.findViewById(R.id.webview_area);
        assertEquals("https://app.babyapp.example/html/faq", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link on the FAQ page's own host stays in the WebView, while a support-host link is
        // taken over and opened outside with its URL as the intent data.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://app.babyapp.example/html/faq2"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://support.babyapp.example/app/contact"));
        assertEquals("https://support.babyapp.example/app/contact", started(faq).getDataString());
    }

    @Test
    public void aSecondPageLoadGetsItsOwnTimeout() {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        WebView web = faq.findViewById(R.id.webview_area);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = shadowOf(web).getLastLoadedUrl();
        // The first load starts and finishes, then 20 s pass before a second start shows the
        // loading dialog. After 15 s more, a timer counted from the first start would be 35 s old
        // while the second is 15 s old, and the dialog must still be the same one and showing.
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        client.onPageStarted(web, url, null);
        Dialog loading = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS); // 35 s after the first start
        assertTrue(loading.isShowing());
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void termsPageComesFromTheAssets() throws Exception {
        ShowTermsActivity terms = Robolectric.buildActivity(ShowTermsActivity.class).setup().get();
        WebView web = terms.findViewById(R.id.webview_area);
        assertEquals("file:///android_asset/html/terms.html", shadowOf(web).getLastLoadedUrl());
        // The asset is looked up by the html_terms string, and the \A delimiter makes the Scanner
        // read the whole stream as one token.
        try (InputStream page = app.getAssets().open("html/" + terms.getString(R.string.html_terms))) {
            assertTrue(new Scanner(page, "UTF-8").useDelimiter("\\A").next().contains("<h1>Terms of use</h1>"));
        }
    }
}
