/*
 * Shows the devices the server returns for the account as a vertical list, and reloads them each
 * time the screen resumes. onCreate connects the RecyclerView to the inner Adapter before init
 * builds the title bar, whose button opens DeviceRegistrationActivity. onResume fetches the list
 * through APIManager, stores it in mDevices and asks the adapter to redraw. The Adapter reads that
 * shared field for its row count and items, and each Holder shows one device's type and code.
 */
package com.beldanix.app.swtch.activity.device;

import android.content.Context;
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

/**
 * <pre>
 *     desc   : 등록된 디바이스 목록을 표시하는 화면
 * </pre>
 */
public class ConnectedDeviceListActivity extends BaseActivity {
	/**
	 * Stays null until the first response arrives, and the adapter treats null as an empty list,
	 * so no rows appear before then.
	 */
	private List<DeviceResponse> mDevices;
	private RecyclerView mRecyclerView;
	private Adapter mAdapter;

	@Override
	protected void init() {
		super.init();
		topLeftBackTitle("Devices");
		// The top bar button labelled add_device opens the registration screen.
		topBtnDate(getString(R.string.add_device))
				.setOnClickListener(v -> startActivity(DeviceRegistrationActivity.class, null));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connected_device_list);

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

		// The request runs on every resume, so coming back from DeviceRegistrationActivity reloads
		// the list and shows a newly added device.
		APIManager apiManager = new APIManager(this);
		APIManager.promiseHandler(new APIManager.CallbackHandler<BaseResponse<DeviceResponse.List>>() {
			@Override
			public void onCreateCallback(@NonNull APIManager.ApiCallback<BaseResponse<DeviceResponse.List>> callback) {
				apiManager.getDevices(callback);
			}
		}).done(response -> {
			// Each response replaces the whole list instead of merging into it, and
			// notifyDataSetChanged then rebinds every row. Only success is handled, so after a
			// failed request the previous list stays on screen.
			mDevices = Collections.unmodifiableList(response.data.devices);

			mAdapter.notifyDataSetChanged();
		});
	}

	private class Adapter extends RecyclerView.Adapter<Holder> {
		private final LayoutInflater mInflater;

		public Adapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getItemCount() {
			// A null list gives zero rows, so onBindViewHolder is not called before data arrives.
			return mDevices != null ? mDevices.size() : 0;
		}

		@Override
		public void onBindViewHolder(Holder holder, int index) {
			DeviceResponse device = mDevices != null ? mDevices.get(index) : null;
			holder.setDevice(device);
		}

		@Override
		public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot is false because RecyclerView attaches the row view itself.
			View v = mInflater.inflate(R.layout.connected_device_item, parent, false);
			return new Holder(v);
		}
	}

	private static class Holder extends RecyclerView.ViewHolder {
		private final TextView mNameView;
		private final TextView mCodeView;

		public Holder(View itemView) {
			super(itemView);
			mNameView = itemView.findViewById(R.id.txt_device_name);
			mCodeView = itemView.findViewById(R.id.txt_device_code);
		}

		void setDevice(DeviceResponse device) {
			// The name view shows deviceType, not a device name.
			mNameView.setText(device.deviceType);
			mCodeView.setText(device.deviceCode);
		}
	}
}
