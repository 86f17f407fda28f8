/*
 * Shows the photos listed in SharedPrefUtil's PhotoData as a two-column grid, each cell decoded
 * from a file under the local "gallery" folder, and opens GalleryDetailActivity at the tapped
 * position. onResume reloads the list from preferences, flips the selection mode and empties
 * selectedList. The delete and apply buttons each go through a CommonDialog confirmation into
 * updateGallery, which edits the stored PhotoData, saves it and rebuilds mList through addList.
 * mList is the only list the adapter reads, and each change to it is followed by
 * notifyDataSetChanged. Camera and album results are only checked for a resolvable file, with a
 * not-found popup when none is found.
 */
package com.beldanix.app.swtch.activity.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.common.dialog.CommonDialog;
import com.beldanix.app.swtch.utils.LocalFileUtil;
import com.beldanix.app.swtch.utils.SharedPrefUtil;
import com.beldanix.app.swtch.utils.Utils;
import com.beldanix.app.swtch.widget.GImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

/**
 * 아기 갤러리
 */
public class GalleryActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = GalleryActivity.class.getSimpleName();
    private ImageButton topBtnPencil = null, topBtnDelete = null, topBtnX = null;
    private RecyclerView recyclerView = null;
    private ImageView imgNoData = null;
    private Button btnMainApply = null;
    private TextView txtBabyCycle = null;

    private ListAdapter adapter = null;

    private int lastNo = 0;
    private boolean isDeleteMode = false;

    // 스크롤 페이징
    private int visibleThreshold = 3; // 더 가져오기 시작점
    /**
     * Page counter, advanced only by the scroll listener and only while isNextPage is above zero.
     */
    private int mPage = 1;
    private int lastNum = 0;
    private int isNextPage = 0; // 다음 페이지
    /**
     * Once the scroll listener sets this to true, its load branch is skipped on every later scroll
     * event.
     */
    private boolean isLoading = false; // 로딩상태
    private int lastVisibleItem, totalItemCount;

    // 프로필
    private TextView txtCycle, txtBabyNickname;

    /**
     * Request codes matched in onActivityResult: 10 for an album pick, 11 for a camera capture.
     */
    private final static int REQ_CODE_PICK_PICTURE = 10;
    private final static int REQ_CODE_CAMERA = 11;

    // 사진 데이터
    private ArrayList<String> mList = new ArrayList<String>();
    // 선택된 사진 데이터
    private ArrayList<String> selectedList = new ArrayList<String>();

    // 초기화
    @Override
    protected void init() {
        super.init();

        topLeftBackTitle("");
        topBtnX = (ImageButton) topBtnX();
        topBtnDelete = (ImageButton) topBtnDelete();
        topBtnPencil = (ImageButton) topBtnPencil();

        imgNoData = findViewById(R.id.img_no_img);

        recyclerView = findViewById(R.id.recycler_view);
        btnMainApply = findViewById(R.id.btn_main_apply);

        if (recyclerView != null) {
            recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        }

        adapter = new ListAdapter();
        recyclerView.setAdapter(adapter);

        // Delete and X start hidden; selectMode, run from onResume, sets the X button's visibility
        // again afterwards.
        topBtnDelete.setVisibility(View.GONE);
        topBtnX.setVisibility(View.GONE);
        // photoView receives the four img_baby views in order 1 to 4.
        photoView = new ArrayList<GImageView>();
        photoView.add(((GImageView) findViewById(R.id.img_baby_1)));
        photoView.add(((GImageView) findViewById(R.id.img_baby_2)));
        photoView.add(((GImageView) findViewById(R.id.img_baby_3)));
        photoView.add(((GImageView) findViewById(R.id.img_baby_4)));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CODE_CAMERA && resultCode == RESULT_OK) {
            // The camera result carries a Bitmap in the "data" extra; it is JPEG-compressed at
            // quality 80 into an in-memory stream, then inserted into MediaStore, which returns a
            // content URI string.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.JPEG, 80, bytes);

            String path = MediaStore.Images.Media.insertImage(getContentResolver(), photo, "Title", null);

            Uri uri = Uri.parse(path);

            // Turns the MediaStore content URI into a file path; when no path comes back, file
            // stays null rather than pointing at an empty path.
            String imagePath = Utils.getRealPathFromContentUri(this, uri);
            File file = imagePath != null ? new File(imagePath) : null;

            // The popup shows only when no path resolves or the resolved file is missing; the
            // shown success path adds nothing to the gallery list.
            if (file == null || !file.exists()) {
                fileNotFoundPopup();
            }

        }
        // 앨범에서 불러오기위한 리턴 설정해주기.
        if (requestCode == REQ_CODE_PICK_PICTURE && resultCode == RESULT_OK) {
            Uri photoUri = data.getData();
            Cursor cursor;
            // Queries the picked URI with all columns and reads only the first row's DATA column
            // as a file path; an empty result shows the not-found popup, and the cursor is closed
            // on both branches.
            cursor = getContentResolver().query(photoUri, null,
                    null, null, null);

            if (cursor.moveToNext()) {
                String strFileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                File file = new File(strFileName);
                System.out.println("file.exists() : " + file.exists());
            } else {
                fileNotFoundPopup();
            }
            cursor.close();

        }
    }

    // Listener 시작
    private void listener() {
        topBtnPencil.setOnClickListener(this);
        topBtnDelete.setOnClickListener(this);
        topBtnX.setOnClickListener(this);
        btnMainApply.setOnClickListener(this);

        // The grid's GridLayoutManager extends LinearLayoutManager, so this cast gives access to
        // the first and last visible position queries.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        // 스크롤 - 페이징 처리
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Example: 10 items with positions 6 to 9 visible gives a threshold of 3, so 10 <=
                // 9 + 3 passes; the first visible is not 0 and 9 is the last index, so the page
                // step runs and isLoading is set.
                visibleThreshold = linearLayoutManager.findLastVisibleItemPosition() - linearLayoutManager.findFirstVisibleItemPosition();

                // Requiring a non-zero first visible position keeps a list scrolled to the top, or
                // one that fits on a single screen, from entering the load branch.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && linearLayoutManager.findFirstVisibleItemPosition() != 0) {

                    if (totalItemCount - 1 == lastVisibleItem) {
                        if (isNextPage > 0) {
                            mPage = mPage + 1;
                        }
                        isLoading = true;  //데이터 로딩중이면 중복으로 불러오지 않도록.
                    }
                }
            }
        });
    }
    // Listener 종료

    // 뷰어
    public class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout viewGallery = null;
        GImageView imgItem = null;

        public ViewHolder(View itemView) {
            super(itemView);

            imgItem = itemView.findViewById(R.id.img_item);

            viewGallery = itemView.findViewById(R.id.viewGallery);
        }
    }
    // 뷰어 종료

    // 리스트
    private class ListAdapter extends RecyclerView.Adapter<ViewHolder> {
        @Override
        public int getItemCount() {
            return mList.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            // Entries are bare file names, resolved to a full path under the local "gallery"
            // folder; Drawable.createFromPath returns null when the file cannot be decoded, and a
            // name rejected by Utils.isNull leaves the recycled holder's previous image in place.
            String photoName = mList.get(position);
            if (!Utils.isNull(photoName)) {
                String absolutePath = LocalFileUtil.getFile(GalleryActivity.this, "gallery", photoName).getAbsolutePath();
                Log.d("gallery imagePath: ", absolutePath);
                Drawable draw = Drawable.createFromPath(absolutePath);
                viewHolder.imgItem.setImageDrawable(draw);


            }

            if (!isDeleteMode) { //삭제모드가 아닐때
                itemSelectVisible(viewHolder);
            }

            // position is captured at bind time and sent both as an int and as a String; the
            // "gallay" extra makes GalleryDetailActivity skip its own gallery button.
            viewHolder.viewGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GalleryActivity.this, GalleryDetailActivity.class);
                    intent.putExtra("bundle_image_position_key", position);
                    intent.putExtra("gallay", "ok");
                    intent.putExtra("boardCount", "" + position);
                    startActivity(intent);
                }
            });

        }

        public void itemSelectVisible(final ViewHolder viewHolder) {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated with attachToRoot false because RecyclerView attaches the item view itself.
            View viewItem = LayoutInflater.from(GalleryActivity.this).inflate(R.layout.list_gallery, viewGroup, false);
            return new ViewHolder(viewItem);
        }
    }
    // 리스트 종료

    private void addList(SharedPrefUtil.PhotoData photoData) {
        // 데이터 초기화
        mList.clear();

        // Copies each stored name in order, so mList indexes match PhotoData.photos, which the
        // detail screen also loads when it opens at the tapped index; clearing first means
        // repeated calls never duplicate entries.
        for (int i = 0; i < photoData.photos.size(); i++) {
            mList.add(photoData.photos.get(i));
        }
        // With zero photos the no-data image shows and the grid is hidden; otherwise the reverse.
        imgNoData.setVisibility(mList.size() > 0 ? View.GONE : View.VISIBLE);
        recyclerView.setVisibility(mList.size() > 0 ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();


    }


    // 삭제버튼 클릭시
    private void deletePopup() {
        // 삭제버튼 클릭
        final CommonDialog dialog = new CommonDialog(GalleryActivity.this);
        // Confirming runs updateGallery(2), deleting every photo in selectedList; cancel only
        // dismisses.
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                updateGallery(2); //삭제
            }
        });


        dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
            @Override
            public void OnEscClick() {
                dialog.dismiss();
            }
        });
        dialog.showDialog(null, getString(R.string.delete_content), getString(R.string.popup_btn_esc), getString(R.string.popup_btn_ok));
    }

    private void fileNotFoundPopup() {
        final CommonDialog dialog = new CommonDialog(GalleryActivity.this);
        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
            @Override
            public void OnOkClick() {
                dialog.dismiss();
            }
        });
        dialog.showDialog(getString(R.string.app_name),
                getString(R.string.file_not_found),
                null,
                getString(R.string.popup_btn_ok));
    }


    // 대표사진 선택 또는 삭제 후 저장
    private synchronized void updateGallery(int action) {
        // Reads fresh PhotoData from preferences on each call, so edits apply to the stored copy
        // rather than to mList. With an empty selectedList nothing changes, yet the data is still
        // saved and the list rebuilt. Action 2 removes each selected name from photos and deletes
        // its file under "gallery"; other action values only save and reload.
        SharedPrefUtil.PhotoData photoData = SharedPrefUtil.getPhotoData(this);

        if (selectedList.size() > 0) {
            if (action == 1) { // 대표사진 선택
                // Stores the selectedList object itself as the chosen photos.
                photoData.selectedPhotos = selectedList;
            } else if (action == 2) { //삭제
                for (String selectedPhoto : selectedList) {
                    photoData.photos.remove(selectedPhoto);
                    LocalFileUtil.remove(GalleryActivity.this, "gallery", selectedPhoto);
                }
            }
        }

        // 사진 데이터 저장
        SharedPrefUtil.setPhotoData(this, photoData);

        // 사진 리스트 정리
        addList(photoData);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_top_pencil:
                // Pencil and X both open GalleryEditActivity with no extras.
                moveActivity(GalleryEditActivity.class, null);
                break;
            case R.id.btn_top_x:
                moveActivity(GalleryEditActivity.class, null);
                break;
            case R.id.btn_top_delete:
                deletePopup();
                break;
            case R.id.btn_main_apply:
                // More than 4 selected shows the limit dialog and saves nothing; 4 or fewer asks
                // for confirmation, and OK runs updateGallery(1) before dismissing.
                if (selectedList.size() >= 0) {
                    if (selectedList.size() > 4) {
                        final CommonDialog dialog = new CommonDialog(GalleryActivity.this);
                        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
                            @Override
                            public void OnOkClick() {
                                dialog.dismiss();
                            }
                        });
                        dialog.showDialog(null,
                                getString(R.string.photo_max_count_content),
                                null,
                                getString(R.string.popup_btn_ok));
                    } else {
                        final CommonDialog dialog = new CommonDialog(GalleryActivity.this);
                        dialog.setOnEscClickListener(new CommonDialog.OnEscClickListener() {
                            @Override
                            public void OnEscClick() {
                                dialog.dismiss();
                            }
                        });
                        dialog.setOnOkClickListener(new CommonDialog.OnOkClickListener() {
                            @Override
                            public void OnOkClick() {
                                updateGallery(1); //선택
                                dialog.dismiss();
                            }
                        });
                        dialog.showDialog(null,
                                getString(R.string.photo_req_content),
                                getString(R.string.popup_btn_esc),
                                getString(R.string.popup_btn_ok));
                    }
                }
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        init();
        listener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads from preferences on every resume so changes made on other screens show up;
        // selectedList is emptied after selectMode runs.
        lastNo = 0;
        mList.clear();
        addList(SharedPrefUtil.getPhotoData(GalleryActivity.this));

        selectMode();

        selectedList.clear();

        topCenterTitleString(R.string.baby_gallery);
    }

    // 삭제 선택 처리
    private void selectMode() {
        // Flips the mode on each call; isDeleteMode starts false and onResume calls this every
        // time, so the first resume turns it on, the next off, and so on. Pencil shows only when
        // the new value is false, X and apply only when it is true.
        isDeleteMode = !isDeleteMode;
        topBtnPencil.setVisibility(isDeleteMode ? View.GONE : View.VISIBLE);
        topBtnX.setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
        btnMainApply.setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
    }

}
