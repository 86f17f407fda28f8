/*
 * Shows the stored gallery photos in a two-column grid whose first cell is an add button that
 * opens the photo picker. A picked file returns through photoSelected, is stored under the
 * "gallery" folder, and has its path appended to the stored list. The top button switches into
 * edit mode, where tapping tiles collects them in selectList. A second tap of the top button asks
 * before deleting those tiles, and the apply button saves them as the selected photos. Every
 * change reloads the whole list from SharedPrefUtil through sendListOfGallery and addList, which
 * rebuild mList and refresh the adapter.
 */
package com.beldanix.app.swtch.activity.gallery;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.PhotoSelectActivity;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.utils.LocalFileUtil;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.widget.GImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GalleryEditActivity extends PhotoSelectActivity implements View.OnClickListener, PhotoSelectActivity.OnSelectPhotoListener {

    private int lastVisibleItem, totalItemCount;

    /**
     * Adapter rows in order: index 0 is always the dummy add slot, and index i+1 holds stored path
     * i.
     */
    private ArrayList<PhotoItem> mList = new ArrayList<>();
    /**
     * PhotoItem does not override equals, so contains and remove match by identity. Entries only
     * match items of the current mList, which is why every reload also clears this list.
     */
    private ArrayList<PhotoItem> selectList = new ArrayList<>();

    private int isNextPage = 0;
    private boolean isLoading = false;

    private Button btnMainApply = null;
    private ImageView imgNoData = null;
    private RecyclerView recyclerView = null;
    private ListAdapter adapter = null;
    private boolean isDeleteMode = false;

    private int visibleThreshold = 3;
    private int mPage = 1;
    /**
     * Gates tile taps in the adapter. The top button sets it, and every updateGallery call clears
     * it.
     */
    private boolean editMode = false;
    private TextView topBtn = null;

    /**
     * Rebuilds mList from scratch, keeping the stored order of photos. mainSelected is true when
     * the path also appears in selectedPhotos.
     */
    private void addList(SharedPrefUtil.PhotoData photoData) {
        mList.clear();

        // The first slot is the "add photo" button
        PhotoItem dummyItem = new PhotoItem();
        dummyItem.isDummy = true;
        mList.add(dummyItem);
        for (int i = 0; i < photoData.photos.size(); i++) {
            PhotoItem item = new PhotoItem();
            item.path = photoData.photos.get(i);
            item.mainSelected = photoData.selectedPhotos.contains(item.path);
            mList.add(item);
        }
        isNextPage = 0;

        if(isNextPage > 0) { isLoading = false; }
        imgNoData.setVisibility( mList.size() > 0 ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility( mList.size() > 0 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void deletePopup(){
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                updateGallery(2);
            }
        });

        dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
            @Override
            public void OnEscClick() {
                dialog.dismiss();
            }
        });

        dialog.showDialog(null , getString(R.string.delete_content) , getString(R.string.popup_btn_esc),
                getString(R.string.popup_btn_ok));
    }
    private void fileNotFoundPopup(){
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                dialog.dismiss();
            }
        });

        dialog.showDialog(getString(R.string.app_name) , getString(R.string.file_not_found) , null,
                getString(R.string.popup_btn_ok));
    }

    private void listener(){

        topBtn.setOnClickListener(this);

        btnMainApply.setOnClickListener(this);
        // The cast works because init installs a GridLayoutManager, which extends
        // LinearLayoutManager. For the same reason listener must run after init.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                totalItemCount = linearLayoutManager.getItemCount();

                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Recomputed on each scroll as the visible span minus one, for example first 2 and
                // last 9 give 7.
                visibleThreshold = linearLayoutManager.findLastVisibleItemPosition() - linearLayoutManager.findFirstVisibleItemPosition();
                // With 10 items, first 2 and last 9, the test is 10 <= 9 + 7, so it passes. The
                // first-visible check keeps a list that is still at its top from triggering.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && linearLayoutManager.findFirstVisibleItemPosition() != 0) {

                    // Only the last row being visible counts as the bottom. Setting isLoading then
                    // stops later scroll events from triggering again.
                    if (totalItemCount - 1 == lastVisibleItem) {

                        if(isNextPage > 0) {
                            mPage++;
                            sendListOfGallery();
                        }

                        isLoading = true;
                    }
                }
            }
        });
    }

    /**
     * Reads PhotoData fresh from SharedPrefUtil on each call, so the grid always reflects what is
     * stored.
     */
    private void sendListOfGallery(){
        addList(SharedPrefUtil.getPhotoData(this));
    }

    private void sendSaveGallery(File fileGallery){

        SharedPrefUtil.PhotoData photoData = SharedPrefUtil.getPhotoData(this);

        // Only a non-null returned path is stored. On null the grid is still reloaded. The path is
        // later resolved with LocalFileUtil.getFile against the same "gallery" folder.
        String path = LocalFileUtil.saveFile(this , "gallery" , fileGallery);
        if(path != null) {
            // Creates the list when storage has none yet, so the first saved photo can be
            // appended.
            if( photoData.photos == null ) {
                photoData.photos = new ArrayList<>();
            }
            photoData.photos.add(path);

            SharedPrefUtil.setPhotoData(this , photoData);
        }

        // addList will make new PhotoItem objects, so old selections could never match them again
        // and are dropped.
        mList.clear();
        selectList.clear();

        sendListOfGallery();

    }

    /**
     * action 1 replaces the saved selection with the paths in selectList. action 2 removes
     * those paths from both stored lists and deletes their files. Any other value only reloads.
     * Every call reloads the grid, leaves edit mode and resets the button label.
     */
    private void updateGallery(int action){

        if(action == 1){

            SharedPrefUtil.PhotoData photoData = SharedPrefUtil.getPhotoData(this);
            ArrayList<String> selected = new ArrayList<>();
            for (PhotoItem item : selectList) {
                selected.add(item.path);
            }
            // Replaces the saved selection instead of merging with it. An empty selectList clears
            // the stored selection.
            photoData.selectedPhotos = selected;

            SharedPrefUtil.setPhotoData(this , photoData);

            selectList.clear();

        } else if(action == 2) {

            SharedPrefUtil.PhotoData photoData = SharedPrefUtil.getPhotoData(this);
            for(PhotoItem item : selectList) {
                // Removes the first matching path string from each stored list.
                photoData.photos.remove(item.path);
                photoData.selectedPhotos.remove(item.path);
                File file = LocalFileUtil.getFile(this , "gallery" , item.path);
                // The result of delete is not checked, so stored entries are removed whether or
                // not the file goes away.
                file.delete();
            }
            SharedPrefUtil.setPhotoData(this , photoData);

            selectList.clear();

        }

        // Runs for every action, so a deletion confirmed from edit mode also returns the screen to
        // normal mode.
        mList.clear();
        sendListOfGallery();
        editMode = false;
        topBtn.setText(R.string.select);
    }

    @Override
    protected void init() {
        super.init();
        topLeftBackTitle("");
        topBtn = topBtnGallery();
        topCenterTitleString(R.string.baby_gallery);
        btnMainApply = findViewById(R.id.btn_main_apply);
        imgNoData = findViewById(R.id.img_no_img);

        recyclerView = findViewById(R.id.recycler_view);
        // Two columns, with the dummy add slot taking the first cell.
        recyclerView.setLayoutManager(new GridLayoutManager(this , 2));
        adapter = new ListAdapter();
        recyclerView.setAdapter(adapter);
        // Loads the grid before the scroll listener is attached in listener.
        sendListOfGallery();
        // Registers this activity so picker results reach photoSelected.
        setSelectPhotoListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            // The first tap enters edit mode and relabels the button. A tap in edit mode opens the
            // delete confirmation, whose OK runs updateGallery(2).
            case R.id.txt_gallery_btn:
                if (editMode)
                    deletePopup();
                else {
                    editMode = true;
                    topBtn.setText(R.string.delete);
                }
                break;
            // Also works outside edit mode. There selectList is empty, so the saved selection is
            // cleared.
            case R.id.btn_main_apply:
                updateGallery(1);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init looks up views with findViewById.
        setContentView(R.layout.activity_gallery_write);
        init();
        listener();
    }

    @Override
    public void photoSelected(File photo) {
        sendSaveGallery(photo);
    }

    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder>{

        public class ViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout photoAdd = null;
            GImageView imgItem = null;
            ImageView imgClick = null;

            public ViewHolder(View itemView) {
                super(itemView);
                imgItem = itemView.findViewById(R.id.img_item);
                imgClick = itemView.findViewById(R.id.imgClick);
                photoAdd = itemView.findViewById(R.id.viewGallery);
            }
        }

        private Uri createImageUri(Context context){
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();

            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String imgFileName = format.format(new Date());
            values.put(MediaStore.Images.Media.TITLE, imgFileName);

            return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }


        @Override
        public int getItemCount() {
            return mList.size();
        }


        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, int position) {

            final PhotoItem data = mList.get(position);

            Log.d("img라네" , data.toString());
            // Holders are recycled, so the check overlay is set on every bind from this item's
            // selection. Otherwise another item's mark could show, or this one's could be lost.
            viewHolder.imgClick.setVisibility(selectList.contains(data) ? View.VISIBLE : View.GONE);

            // Position 0 is the dummy add button. It opens the photo picker, and the result comes
            // back through photoSelected. Each branch drops the other's listener, which a recycled
            // holder may still carry.
            if (position == 0) {
                viewHolder.photoAdd.setOnClickListener(null);
                viewHolder.imgItem.setImageResource(R.drawable.btn_gallery_add);
                viewHolder.imgItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectPhoto(null);
                    }
                });

            }
            else {
                // Stored entries are names relative to the "gallery" folder, so each one is
                // resolved to an absolute file path here.
                String imagePath = LocalFileUtil.getFile(GalleryEditActivity.this , "gallery" , data.path).getAbsolutePath();

                Log.d("imagePath: ", imagePath);

                // createFromPath returns null when the file cannot be decoded, and setting null
                // leaves the tile blank.
                Drawable drawable = Drawable.createFromPath(imagePath);
                viewHolder.imgItem.setImageDrawable(drawable);
                // Clears the add-button listener that a recycled holder from position 0 may still
                // carry.
                viewHolder.imgItem.setOnClickListener(null);
                viewHolder.imgItem.setClickable(false);

                // The toggle updates the overlay directly without notifying the adapter. Outside
                // edit mode a tap does nothing.
                viewHolder.photoAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                    if(!editMode) return;

                    if(selectList.contains(data)) {
                        selectList.remove(data);
                        viewHolder.imgClick.setVisibility(View.GONE);
                    }
                    else {
                        selectList.add(data);
                        viewHolder.imgClick.setVisibility(View.VISIBLE);
                    }
                    }
                });
            }

            if (!isDeleteMode) {
                itemSelectVisible(viewHolder);
            }
        }

        public void itemSelectVisible(ViewHolder vh){

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflates against the parent without attaching, as RecyclerView attaches the row
            // itself.
            View v = LayoutInflater.from(GalleryEditActivity.this).inflate(R.layout.list_gallery, viewGroup, false);
            return new ViewHolder(v);
        }
    }

    /**
     * The adapter chooses the add slot by position 0, not by isDummy.
     */
    private class PhotoItem {
        public String path;
        public boolean mainSelected;
        public boolean isDummy = false;
    }
}
