/*
 * Lists the fixed device categories from DeviceType and marks each one as registered or not, based
 * on the device list fetched from the server on each resume. onResume stores the fetched devices
 * in mDevices and refreshes the adapter. Binding each row calls has(), which checks whether any
 * fetched device's type belongs to that category. Tapping a row opens the category's destination
 * activity, and the top bar button opens DeviceRegistrationActivity directly.
 */
package com.beldanix.app.swtch.activity.device;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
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
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.DeviceResponse;

import java.util.Collections;
import java.util.List;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;

/**
 * <pre>
 *     desc   : 디바이스 유형 선택
 * </pre>
 */
public class DeviceTypeActivity extends BaseActivity {
    private List<DeviceResponse> mDevices;
    private RecyclerView mRecyclerView;
    private Adapter mAdapter;

    /**
     * Returns true at the first fetched device whose deviceType the category accepts. Before the
     * first fetch mDevices is null, so every category shows as not registered. Example: a device
     * of type "bpd-pigeon" counts for PUMPING because the comparison ignores case.
     */
    private boolean has(@NonNull DeviceType type) {
        List<DeviceResponse> devices = mDevices;
        if (devices != null) {
            for (DeviceResponse device : devices) {
                if (type.containsType(device.deviceType)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void init() {
        super.init();
        topLeftBackTitle(getString(R.string.register_device));
        topBtnDate(getString(R.string.add_device))
                .setOnClickListener(v -> startActivity(DeviceRegistrationActivity.class, null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_type);

        mRecyclerView = findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = new Adapter();
        mRecyclerView.setAdapter(mAdapter);

        init();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetching again on every resume lets a device registered on another screen change its
        // category to registered when the user comes back.
        APIManager apiManager = new APIManager(this);
        APIManager.promiseHandler(new APIManager.CallbackHandler<BaseResponse<DeviceResponse.List>>() {
            @Override
            public void onCreateCallback(@NonNull APIManager.ApiCallback<BaseResponse<DeviceResponse.List>> callback) {
                apiManager.getDevices(callback);
            }
        }).then(new DonePipe<BaseResponse<DeviceResponse.List>, Object, Object, Object>() {
            @Override
            public Promise<Object, Object, Object> pipeDone(BaseResponse<DeviceResponse.List> response) {
                // The whole list is replaced, then every row is rebound so each status is
                // recomputed through has().
                mDevices = Collections.unmodifiableList(response.data.devices);

                mAdapter.notifyDataSetChanged();
                return null;
            }
        });
    }

    /**
     * Each constant gives its own containsType. The base version returns false, so a constant that
     * does not override it never counts as registered. The adapter shows one row per constant.
     */
    private enum DeviceType {
        PUMPING(R.string.device_type_pumping, DeviceRegistrationActivity.class) {
            @Override
            boolean containsType(@NonNull String type) {
                // Only these two type strings belong to PUMPING, in any letter case.
                return type.equalsIgnoreCase("BPS-PIGEON") ||
                        type.equalsIgnoreCase("BPD-PIGEON");
            }
        },

        ;
        final int nameRes;
        final Class<? extends Activity> destination;

        DeviceType(int nameRes, Class<? extends Activity> destination) {
            this.nameRes = nameRes;
            this.destination = destination;
        }

        boolean containsType(@NonNull String type) {
            return false;
        }
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        private final LayoutInflater mInflater;

        public Adapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemCount() {
            // The row count depends only on the enum, not on the fetched data.
            return DeviceType.values().length;
        }

        @Override
        public void onBindViewHolder(Holder holder, int index) {
            // Row position follows declaration order in DeviceType.
            DeviceType type = DeviceType.values()[index];
            holder.setType(type, has(type));
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = mInflater.inflate(R.layout.device_type_item, parent, false);
            return new Holder(v);
        }
    }

    /**
     * Not static, because the click handler calls moveActivity on the enclosing activity.
     */
    private class Holder extends RecyclerView.ViewHolder {
        private final TextView mNameView;
        private final TextView mStatusView;

        public Holder(View itemView) {
            super(itemView);
            mNameView = itemView.findViewById(R.id.txt_device_name);
            mStatusView = itemView.findViewById(R.id.txt_status);
        }

        void setType(DeviceType type, boolean has) {
            mNameView.setText(type.nameRes);

            Resources resources = mNameView.getResources();
            // The status text and colour both follow has: registered uses text_hilite and not
            // registered uses text_dark.
            mStatusView.setText(resources.getString(has ? R.string.device_status_registered : R.string.device_status_not_registered));
            mStatusView.setTextColor(resources.getColor(has ? R.color.text_hilite : R.color.text_dark));

            // The listener is set again on every bind, so a recycled row always opens the
            // destination for the type it now shows.
            itemView.setOnClickListener(v -> moveActivity(type.destination));
        }
    }
}
