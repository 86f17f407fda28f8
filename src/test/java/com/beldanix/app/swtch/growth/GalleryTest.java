/*
 * Exercises the gallery's edit grid and its viewer under Robolectric, with a stub API server and a
 * user signed in by Seed. Photo names live in SharedPrefUtil's photo data, a list of all photos
 * and a list of selected ones. Their image files live under the app's files directory in gallery/,
 * so tests check the stored lists and the files together. Some tests write the photo data directly
 * instead of using the picker, and one lays the grid out small so that scrolling reuses its cells.
 */
package com.beldanix.app.swtch.growth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.gallery.GalleryActivity;
import com.beldanix.app.swtch.activity.gallery.GalleryDetailActivity;
import com.beldanix.app.swtch.activity.gallery.GalleryEditActivity;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import stubs.api.ApiServer;

/** Jobs 46-47: the baby gallery, kept per user under files/gallery. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Started fresh in every setUp and stopped in tearDown.
     */
    private ApiServer server;

    @Before
    public void setUp() {
        server = ApiServer.start();
        Seed.signIn(server, 4);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Resolves a name under files/gallery; an empty name gives the directory itself, which the
     * reuse test creates.
     */
    private static File galleryFile(String name) {
        return new File(Seed.app().getFilesDir(), "gallery/" + name);
    }

    /** Job 46: add two photos (pick and crop), make the first the main photo, delete the second. */
    @Test
    public void photosAreAddedChosenAndDeleted() {
        // Granted up front so that no permission prompt sits between the add tap and the picker.
        shadowOf(Seed.app()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GalleryEditActivity edit = Robolectric.buildActivity(GalleryEditActivity.class).setup().get();
        RecyclerView grid = edit.findViewById(R.id.recycler_view);
        // Row 0 stays the add cell. Each pick and crop adds one photo after it, so the count is
        // photos plus one: 2, then 3.
        for (int i = 1; i <= 2; i++) {
            Seed.row(grid, 0).findViewById(R.id.img_item).performClick();
            Seed.pickAndCrop(edit);
            assertEquals(i + 1, grid.getAdapter().getItemCount());
        }
        // Read back from storage, so the check covers what was saved, not just what the grid
        // shows.
        ArrayList<String> photos = SharedPrefUtil.getPhotoData(edit).photos;
        assertEquals(2, photos.size());
        // Each stored name has a real image file behind it in gallery/.
        assertTrue(galleryFile(photos.get(0)).isFile() && galleryFile(photos.get(1)).isFile());

        TextView select = edit.findViewById(R.id.txt_gallery_btn);
        // The gallery button enters selection mode; row 1 is the first photo because row 0 is the
        // add cell.
        select.performClick();
        Seed.row(grid, 1).performClick();
        edit.findViewById(R.id.btn_main_apply).performClick();
        // Applying the selection as main stores exactly that one name as selected.
        assertEquals(Collections.singletonList(photos.get(0)), SharedPrefUtil.getPhotoData(edit).selectedPhotos);

        // Selecting the second photo (row 2) and pressing the button again asks to delete it; OK
        // removes its name and its file.
        select.performClick();
        Seed.row(grid, 2).performClick();
        select.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        SharedPrefUtil.PhotoData left = SharedPrefUtil.getPhotoData(edit);
        assertEquals(Collections.singletonList(photos.get(0)), left.photos);
        assertEquals(Collections.singletonList(photos.get(0)), left.selectedPhotos);
        // The first photo keeps both its name and its selected mark; only the second one's file is
        // gone.
        assertFalse(galleryFile(photos.get(1)).exists());
        // The add cell plus the one remaining photo.
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    /** Scrolled off and back, the grid's reused cells keep their own selection mark and tap. */
    @Test
    public void reusedCellsKeepTheirOwnMarkAndTap() {
        SharedPrefUtil.PhotoData data = SharedPrefUtil.getPhotoData(Seed.app());
        // Twelve names with no files behind them; only the directory is made, since only the
        // cells' state is checked.
        for (int i = 0; i < 12; i++) data.photos.add(i + ".png");
        galleryFile("").mkdirs();
        SharedPrefUtil.setPhotoData(Seed.app(), data);
        GalleryEditActivity edit = Robolectric.buildActivity(GalleryEditActivity.class).setup().get();
        RecyclerView grid = edit.findViewById(R.id.recycler_view);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 320); // two rows of 160 px show
        TextView select = edit.findViewById(R.id.txt_gallery_btn);
        // Selection mode on.
        select.performClick();
        // Position 1 holds the first photo, because position 0 is the add button; a touch marks
        // it.
        Seed.touch(grid.findViewHolderForAdapterPosition(1).itemView);
        // Scrolling far down and back recycles the cells, so the holder now at position 1 may be a
        // reused view that must show its own photo's state.
        grid.scrollBy(0, 2000);
        grid.scrollBy(0, -2000); // back on top, the first photo shows in the add button's old cell
        View first = grid.findViewHolderForAdapterPosition(1).itemView;
        // The first photo's mark has survived the reuse.
        assertEquals(View.VISIBLE, first.findViewById(R.id.imgClick).getVisibility());
        // A second touch removes the mark, so no photo is selected.
        Seed.touch(first);
        assertEquals(View.GONE, first.findViewById(R.id.imgClick).getVisibility());
        // The add cell's tap must not select anything either, so the delete confirmed below leaves
        // all twelve names.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        select.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals(12, SharedPrefUtil.getPhotoData(edit).photos.size());
    }

    /** Job 47: a tap on the third photo of the gallery opens the full-screen pager on that photo. */
    @Test
    public void tappedPhotoOpensTheDetailPagerOnIt() {
        SharedPrefUtil.PhotoData data = SharedPrefUtil.getPhotoData(Seed.app());
        data.photos.addAll(Arrays.asList("a.png", "b.png", "c.png"));
        // Each name gets a real PNG under gallery/ before the viewer opens.
        for (String name : data.photos) Seed.png(galleryFile(name));
        SharedPrefUtil.setPhotoData(Seed.app(), data);

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent(Seed.app(), GalleryActivity.class)).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recycler_view);
        assertEquals(3, grid.getAdapter().getItemCount());
        // This grid has no add cell, since its count equals the photo count, so row 2 is the third
        // photo.
        Seed.row(grid, 2).performClick();
        GalleryDetailActivity detail = Screens.next(gallery, GalleryDetailActivity.class);
        ViewPager pager = detail.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager opens at the tapped photo's index.
        assertEquals(2, pager.getCurrentItem());
    }
}
