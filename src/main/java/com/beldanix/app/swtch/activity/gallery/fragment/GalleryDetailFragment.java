/*
 * Shows one stored gallery image in a fragment. createInstance puts the path into the fragment
 * arguments, and onCreate reads it back. onCreateView inflates the layout and finds the image
 * view. onActivityCreated runs after that, so img is set by then, and it decodes the file from the
 * "gallery" folder into the view.
 */
package com.beldanix.app.swtch.activity.gallery.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.utils.LocalFileUtil;
import com.beldanix.app.swtch.utils.Utils;
import com.beldanix.app.swtch.widget.GImageView;

public class GalleryDetailFragment extends Fragment {
    private static final String TAG = GalleryDetailFragment.class.getSimpleName();

    private static final String ARG_STRING_IMAGE_PATH = "image_path";

    private GImageView img = null;

    private String imgPath;

    /**
     * Putting the path in the arguments, not a field, lets it survive when the framework recreates
     * the fragment.
     */
    public static GalleryDetailFragment createInstance(String imagePath) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_STRING_IMAGE_PATH , imagePath);
        GalleryDetailFragment fragment = new GalleryDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When Utils.isNull rejects the path, the image view is left empty.
        if(!Utils.isNull(imgPath)) {
            Drawable drawable = Drawable.createFromPath(LocalFileUtil.getFile(getContext() , "gallery" , imgPath).getAbsolutePath());
            img.setImageDrawable(drawable);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle != null) {
            imgPath = bundle.getString(ARG_STRING_IMAGE_PATH);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_gallery_detail_fragment, container, false);

        img = view.findViewById(R.id.imageview);

        return view;
    }
}
