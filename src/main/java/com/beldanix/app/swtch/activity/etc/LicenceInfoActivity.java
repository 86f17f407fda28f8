package com.beldanix.app.swtch.activity.etc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LicenceInfoActivity extends BaseActivity {

    private final static String TAG = LicenceInfoActivity.class.getSimpleName();

    private RecyclerView recyclerView;

    private RecyclerView.LayoutManager layoutManager;
    private ListAdapter adapter;

    /**
     * onCreate replaces this with a fixed-size list, so entries cannot be added or removed
     * afterwards.
     */
    private List<LibInfo> mLibs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_licence_info);
        // The list is built before init, so the adapter created there already has every entry when
        // the first layout asks for its size. All 13 entries use the Apache 2.0 constant.
        mLibs = Arrays.asList(
                new LibInfo("Android Support Library", "The Android Open Source Project", License.APACHE2),
                new LibInfo("Android Architecture Components", "The Android Open Source Project", License.APACHE2),
                new LibInfo("Timber", "Copyright 2013 Alex Morgan", License.APACHE2),
                new LibInfo("Okio", "Copyright 2013 Square, Inc.", License.APACHE2),
                new LibInfo("Retrofit", "Copyright 2013 Square, Inc.", License.APACHE2),
                new LibInfo("OkHttp", "Square, Inc.", License.APACHE2),
                new LibInfo("Apache Commons Codec", "Copyright 2002-2017 The Apache Software Foundation", License.APACHE2),
                new LibInfo("jdeferred-core", "Copyright 2013-2016 Sam Rivera", License.APACHE2),
                new LibInfo("Picasso", "Copyright 2013 Square, Inc.", License.APACHE2),
                new LibInfo("Gson", "Copyright 2008 Google Inc.", License.APACHE2),
                new LibInfo("joda-time-android Library", "Chris Taylor", License.APACHE2),
                new LibInfo("Joda-Time", "Joda.org", License.APACHE2),
                new LibInfo("Picasso 2 OkHttp 3 Client", "Copyright 2016 Alex Morgan", License.APACHE2)
        );
        init();
    }

    @Override
    protected void init() {
        super.init();

        topLeftBackTitle(getString(R.string.licence_info));

        recyclerView = findViewById(R.id.recycler_view);
        layoutManager =  new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ListAdapter();
        recyclerView.setAdapter(adapter);
    }

    private static class LibInfo {
        final String name;
        final String copyright;

        /**
         * Marked non-null because the adapter reads license.name and license.url without a check.
         */
        @NonNull
        final License license;

        public LibInfo(String name, String copyright, @NonNull License license) {
            this.name = name;
            this.copyright = copyright;
            this.license = license;
        }
    }

    /**
     * An immutable pairing of a licence's text URL and its display name. The constructor takes the
     * URL first, the reverse of the field order.
     */
    private static class License {
        public final String url;
        public final String name;

        public License(String url, String name) {
            this.url = url;
            this.name = name;
        }
        /**
         * Shared instances, so all entries with the same licence reuse one object.
         */
        public static final License APACHE2 = new License("http://www.apache.org/licenses/LICENSE-2.0.txt", "Apache License Version 2.0");
        public static final License MIT = new License("https://opensource.org/licenses/MIT", "MIT License");

        /**
         * Returns a new License that has the given licence's name and the supplied URL; the
         * argument itself is left unchanged.
         */
        @NonNull
        public static License withCustomUrl(License license, String url) {
            return new License(url, license.name);
        }
    }

    private class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
        @Override
        public int getItemCount() {
            return mLibs.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // The position indexes mLibs directly, with one library per row.
            LibInfo info = mLibs.get(position);
            holder.txtTitle.setText(info.name);
            holder.txtCopyright.setText(info.copyright);
            holder.txtDescription.setText(info.license.name);
            holder.txtLink.setText(info.license.url);

            // The URL is captured on each bind, so a recycled row opens the URL of the library it
            // now shows.
            final String url = info.license.url;
            holder.txtLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The view is inflated against the parent without attaching, because RecyclerView adds
            // it itself.
            View view = LayoutInflater.from(LicenceInfoActivity.this).inflate(R.layout.list_licence_info, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Caches the row's four text views so binding does not look them up again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder{
            TextView txtTitle;
            TextView txtCopyright;
            TextView txtDescription;
            TextView txtLink;

            public ViewHolder(View convertView) {
                super(convertView);

                txtTitle = convertView.findViewById(R.id.txt_title);
                txtCopyright = convertView.findViewById(R.id.txt_copyright);
                txtDescription = convertView.findViewById(R.id.txt_description);
                txtLink = convertView.findViewById(R.id.txt_link);
            }
        }
    }
}
