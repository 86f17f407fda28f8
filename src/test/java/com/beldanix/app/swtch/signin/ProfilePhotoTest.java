/*
 * Drives the first-profile screen and the legacy photo picker under Robolectric, checking that a
 * photo from the gallery or the camera passes through the crop screen and is saved at the expected
 * size. setUp starts the API server from stubs and registers MediaStoreStandIn as the media
 * provider, and FileProvider's static cache is cleared on both sides of each test. Photo flows
 * follow one sequence: tapPhotoSource returns the gallery or camera intent, the test answers it
 * with receiveResult, then rotateAndCrop drives the crop screen and hands its result back to the
 * opener. The pick and find helpers reach the number picker inside the latest dialog.
 */
package com.beldanix.app.swtch.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.login.PhoneNumberLoginActivity;
import com.beldanix.app.swtch.activity.login.RegisterUserProfileActivity;
import com.beldanix.app.swtch.activity.main.IntroActivity;
import com.beldanix.app.swtch.activity.main.TopActivity;
import com.beldanix.app.swtch.activity.photo.PhotoCropActivity;
import com.beldanix.app.swtch.activity.photo.PhotoPickerActivity;
import com.beldanix.app.swtch.common.PickMediaManager;
import com.beldanix.app.swtch.data.net.model.BabyListResponse;
import com.beldanix.app.swtch.data.net.model.BabyResponse;
import com.beldanix.app.swtch.utils.LocalFileUtil;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.Map;

import stubs.api.ApiServer;
import stubs.media.MediaStoreStandIn;

/** Jobs 14, 48 and 49: the first profile, photo pick and crop, the legacy picker. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {
    /**
     * Granted before any photo tap so the source dialog can open, and denied in the refusal test,
     * where the same array is passed back as the requested permissions.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private ApiServer server;
    private Application app;
    private MediaStoreStandIn media;

    @Before
    public void setUp() {
        server = ApiServer.start();
        Screens.startJoda();
        app = RuntimeEnvironment.getApplication();
        // Registers MediaStoreStandIn under MediaStore.AUTHORITY, so the screens' content lookups
        // of media Uris reach it; media.add is how a test puts a photo file behind a Uri.
        media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // Cleared here as well as in tearDown, so a cache left by another test class cannot point
        // this test at an old folder.
        forgetFileProviderPaths();
    }

    @After
    public void tearDown() {
        server.stop();
        forgetFileProviderPaths();
    }

    /** FileProvider keeps its roots in a static cache, which outlives each test's own data folders. */
    static void forgetFileProviderPaths() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** A 40x20 photo as JPEG. */
    static void writePhoto(OutputStream out) throws IOException {
        // 40 wide by 20 high, so a rotation swaps the sides and a rotated result (20x40) can be
        // told from an unrotated one; the profile screen's crops come out as a 20x20 square.
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // Closes the stream it is given, so callers pass a fresh FileOutputStream and never close
        // it themselves.
        out.close();
    }

    File photoFile(String name) throws IOException {
        // Written under this application's external files folder; media.add then exposes the file
        // through the media provider.
        File f = new File(app.getExternalFilesDir(null), name);
        writePhoto(new FileOutputStream(f));
        return f;
    }

    /** Taps a baby's photo button and picks gallery (top) or camera (bottom) in the source dialog. */
    static Intent tapPhotoSource(Activity screen, View baby, int source) {
        // With the permissions granted this opens the source dialog; the refusal test shows that
        // without them the tap asks for permissions instead.
        baby.findViewById(R.id.btn_photo_edit).performClick();
        Dialog sources = ShadowDialog.getLatestDialog();
        sources.findViewById(source).performClick();
        // Choosing a source must dismiss the dialog before the pick or camera intent is returned.
        assertFalse(sources.isShowing());
        // getNextStartedActivity removes the intent from the queue, so a later rotateAndCrop waits
        // for the crop start instead of finding this one.
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Rotates and crops in the crop screen {@code from} opened; returns the crop result. */
    static Intent rotateAndCrop(Activity from) {
        // The crop screen can start after receiveResult returns, so the helper polls until a start
        // is queued before Screens.next takes it and checks its class.
        Screens.waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        PhotoCropActivity crop = Screens.next(from, PhotoCropActivity.class);
        crop.findViewById(R.id.rotate).performClick();
        crop.findViewById(R.id.ok).performClick();
        Screens.waitUntil(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // Delivers the crop's result to the opener, matched by the crop's own start intent, so the
        // opener treats it as the answer to its request; without this the button or picker never
        // gets the cropped path.
        shadowOf(from).receiveResult(crop.getIntent(), Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        return shadowOf(crop).getResultIntent();
    }

    /** The size of the image file at {@code path} (this graphics mode keeps sizes, not pixels). */
    static String size(String path) {
        // decodeFile returns null for a missing or unreadable file, so a bad path fails here with
        // a NullPointerException.
        Bitmap b = BitmapFactory.decodeFile(path);
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void galleryAndCameraPhotosAreCroppedOntoTheButton() throws IOException {
        shadowOf(app).grantPermissions(PERMISSIONS);
        RegisterUserProfileActivity screen = Robolectric.buildActivity(RegisterUserProfileActivity.class).setup().get();
        View baby = screen.findViewById(R.id.baby1_item);

        // btn_top is the gallery row of the source dialog; it is answered with a row added to the
        // media provider.
        Intent gallery = tapPhotoSource(screen, baby, R.id.btn_top);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Uri picked = media.add(photoFile("gallery.jpg"));
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // Captured before the crop so assertNotSame can prove the crop result replaced the button
        // background.
        Drawable placeholder = baby.findViewById(R.id.btn_photo).getBackground();
        String path = rotateAndCrop(screen).getStringExtra("path");
        assertEquals("20x20", size(path));
        assertNotSame(placeholder, baby.findViewById(R.id.btn_photo).getBackground());

        // btn_bottom is the camera row; the same baby item is reused, so this run replaces the
        // first photo.
        Intent camera = tapPhotoSource(screen, baby, R.id.btn_bottom);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the camera app writes into the cache file the app's FileProvider Uri names
        assertEquals("com.beldanix.app.swtch.cn.fileprovider", output.getAuthority());
        // Writes the shot into the cache file behind that Uri, folder pick_media named by its last
        // segment, which is where the camera would write; the result therefore carries no data.
        writePhoto(new FileOutputStream(new File(new File(app.getCacheDir(), "pick_media"), output.getLastPathSegment())));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        String second = rotateAndCrop(screen).getStringExtra("path");
        assertEquals("20x20", size(second));
        // Each crop writes a new file rather than overwriting the first one.
        assertFalse(second.equals(path));
    }

    @Test
    public void legacyPickerReturnsTheCroppedPath() throws IOException {
        // Setup alone makes the picker start its source for either type, and
        // getNextStartedActivity takes that intent.
        for (String type : new String[]{PhotoPickerActivity.EXTRAS_GALLERY, PhotoPickerActivity.EXTRAS_CAMERA}) {
            Intent start = new Intent(app, PhotoPickerActivity.class).putExtra(PhotoPickerActivity.EXTRAS_KEY, type);
            PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, start).setup().get();
            Intent source = shadowOf(picker).getNextStartedActivity();
            // the gallery hands back the picked row; the camera app stores its shot in the media store
            Uri row = media.add(photoFile(type + ".jpg"));
            shadowOf(picker).receiveResult(source, Activity.RESULT_OK, new Intent().setData(row));
            String path = rotateAndCrop(picker).getStringExtra("path");
            // After rotateAndCrop delivers the crop result, the picker finishes itself and passes
            // the same path on.
            assertTrue(picker.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            assertEquals(path, shadowOf(picker).getResultIntent().getStringExtra("path"));
            // Unlike the profile screen's square, the legacy picker keeps the whole rotated photo:
            // 40x20 turned to 20x40.
            assertEquals("20x40", size(path));
        }
    }

    @Test
    public void recreatedLegacyPickerOpensNoSecondCamera() throws IOException {
        Intent start = new Intent(app, PhotoPickerActivity.class).putExtra(PhotoPickerActivity.EXTRAS_KEY, PhotoPickerActivity.EXTRAS_CAMERA);
        // The controller is kept so recreate can replace the activity instance.
        ActivityController<PhotoPickerActivity> picker = Robolectric.buildActivity(PhotoPickerActivity.class, start).setup();
        Intent camera = shadowOf(picker.get()).getNextStartedActivity();
        picker.recreate(); // turned while the camera is open
        // The recreated instance must start nothing, since the camera is already open; a start
        // here would open a second camera.
        assertNull(shadowOf(picker.get()).getNextStartedActivity());
        // The null result below carries no Uri, so the shot is put in the media provider first for
        // the picker to find.
        media.add(photoFile("shot.jpg"));
        shadowOf(picker.get()).receiveResult(camera, Activity.RESULT_OK, null);
        // The answer reaches the recreated picker, which goes on to the crop screen.
        assertEquals(PhotoCropActivity.class.getName(), shadowOf(picker.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Sets the number picker of the dialog that shows and taps its OK. */
    static void pick(int value) {
        // The latest dialog is the one the last tap opened; the cast fails if it is not an
        // AppCompat AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first in pre-order: the view itself, then each child's subtree in index order, so
        // the first match met wins and null means none in the tree; leaf views skip the loop
        // because the instanceof test fails.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void firstProfileAndBabyAreSavedThenTopOpens() throws IOException {
        // The account the login form signs into; firstStartDone lets the login screen be the first
        // step.
        server.addAccount("13800006666", "abc123");
        Screens.firstStartDone();
        PhoneNumberLoginActivity login = Robolectric.buildActivity(PhoneNumberLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edit_id)).setText("13800006666");
        ((EditText) login.findViewById(R.id.edit_pw)).setText("abc123");
        login.findViewById(R.id.btn_login).performClick();
        Screens.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Intro is built from the intent the login queued and then polled, because it opens the
        // profile form only after loading the signed-in account.
        ActivityController<IntroActivity> intro = Robolectric.buildActivity(IntroActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        Screens.waitUntil(() -> shadowOf(intro.get()).peekNextStartedActivity() != null);
        RegisterUserProfileActivity profile = Screens.next(intro.get(), RegisterUserProfileActivity.class);

        profile.findViewById(R.id.viewAge).performClick();
        // Age 31, read back from SharedPrefUtil at the end.
        pick(31);
        View baby = profile.findViewById(R.id.baby1_item);
        ((EditText) baby.findViewById(R.id.edit_baby_nickname)).setText("Mimi");
        baby.findViewById(R.id.btn_baby_woman).performClick();
        baby.findViewById(R.id.date_of_birth_layout).performClick();
        LocalDate born = LocalDate.now().minusDays(60);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months run 0 to 11 while LocalDate's run 1 to 12, hence the minus one:
        // a March birthday passes 2.
        date.updateDate(born.getYear(), born.getMonthValue() - 1, born.getDayOfMonth());
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Birth order 2 and 38 weeks, checked later as birthOrder and birthWeeks.
        baby.findViewById(R.id.viewBirthOrder).performClick();
        pick(2);
        baby.findViewById(R.id.viewSituationBirth).performClick();
        pick(38);
        ((EditText) baby.findViewById(R.id.txtBabyWeight)).setText("3.2");
        ((EditText) baby.findViewById(R.id.txtBabyHeight)).setText("50");
        shadowOf(app).grantPermissions(PERMISSIONS);
        Intent gallery = tapPhotoSource(profile, baby, R.id.btn_top);
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(media.add(photoFile("baby.jpg"))));
        rotateAndCrop(profile);

        profile.findViewById(R.id.btn_save).performClick();
        // Save first asks for confirmation; the dialog's btn_ok sends the form, and the screen
        // finishes once the server has answered.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        Screens.waitUntil(profile::isFinishing);

        // Read back through the app's own API call, so the asserts see what the server stored.
        BabyResponse b = Screens.<BabyListResponse>call((api, cb) -> api.getBabies(cb)).babies.get(0);
        assertEquals("Mimi", b.nickname);
        assertEquals(1, b.gender);
        assertEquals(born.toString(), b.birthday.toString("yyyy-MM-dd"));
        assertEquals(Integer.valueOf(2), b.birthOrder);
        assertEquals(Integer.valueOf(38), b.birthWeeks);
        assertEquals(3.2, b.weight, 0.001);
        assertEquals(50, b.height, 0.001);
        // The cropped photo was saved locally under the baby's server id and is still 20x20.
        assertEquals("20x20", size(LocalFileUtil.getReadFile(app, "baby", b.id).getAbsolutePath()));
        assertEquals(Integer.valueOf(31), SharedPrefUtil.getUserInfo(app).age);

        // Resuming intro makes it check again; now that a profile exists it opens Top instead of
        // the profile form.
        intro.pause().resume();
        Screens.opens(intro.get(), TopActivity.class);
    }

    @Test
    public void profileFormRefusesANonNumericWeight() {
        RegisterUserProfileActivity profile = Robolectric.buildActivity(RegisterUserProfileActivity.class).setup().get();
        View baby = profile.findViewById(R.id.baby1_item);
        ((EditText) baby.findViewById(R.id.txtBabyWeight)).setText("3.2.1");
        // "3.2.1" fails the number check, so save stops at the toast.
        profile.findViewById(R.id.btn_save).performClick();
        assertEquals("Please enter the weight as a number.", Screens.toastText());
        // No confirmation dialog means nothing was sent.
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A profile screen that records the manager's refusal, which PhotoSelectActivity leaves empty. */
    public static class RefusalScreen extends RegisterUserProfileActivity {
        /**
         * Set by the override below when PickMediaManager reports a refusal; stays false
         * otherwise.
         */
        boolean refused;

        @Override
        public void failPermissionGranted() {
            refused = true;
        }
    }

    @Test
    public void refusedPermissionsAndCancelledPicksGiveNoPhoto() {
        shadowOf(app).denyPermissions(PERMISSIONS);
        ActivityController<RefusalScreen> controller = Robolectric.buildActivity(RefusalScreen.class).setup();
        RefusalScreen screen = controller.get();
        View baby = screen.findViewById(R.id.baby1_item);
        baby.findViewById(R.id.btn_photo_edit).performClick();
        // Without permissions the tap requests them under code 1000 instead of opening the source
        // dialog.
        assertEquals(1000, shadowOf(screen).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED, given for each of the three permissions.
        screen.onRequestPermissionsResult(1000, PERMISSIONS, new int[]{-1, -1, -1});
        assertEquals("The required permission was not granted.", Screens.toastText());
        assertNull(ShadowDialog.getLatestDialog());

        // Calls the manager directly; it asks the screen for the camera permission first.
        PickMediaManager.getInstance().pickFromCamera(screen);
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The refusal reaches the screen only after it resumes, so refused is checked after this
        // pause and resume.
        controller.pause().resume();
        assertTrue(screen.refused);
        // Robolectric records permission requests as started intents with
        // ACTION_REQUEST_PERMISSIONS; draining the queue proves no camera or other screen was
        // started.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, i.getAction());
        }

        // a pick the user cancels returns nothing
        shadowOf(app).grantPermissions(PERMISSIONS);
        PickMediaManager.getInstance().pickFromGallery(screen);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A cancelled pick starts no crop screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Waits until the screen's fragment manager is empty, so the cancelled pick has fully
        // cleared before the legacy picker runs.
        Screens.waitUntil(() -> screen.getSupportFragmentManager().getFragments().isEmpty());
        Intent start = new Intent(app, PhotoPickerActivity.class).putExtra(PhotoPickerActivity.EXTRAS_KEY, PhotoPickerActivity.EXTRAS_GALLERY);
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, start).setup().get();
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // The legacy picker finishes on a cancel and passes RESULT_CANCELED on.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
