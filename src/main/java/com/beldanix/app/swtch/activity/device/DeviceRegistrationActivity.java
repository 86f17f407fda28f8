/*
 * Takes the user through registering one BLE device as a series of steps kept in mCurrent:
 * prepare, search, write a device code, register with the server, done, or one of several error
 * steps. Pressing the action button in PREPARE checks permissions and runs a 10-second scan. If
 * exactly one matching device with a code is found, startConnecting gets a BBA050Manager from the
 * shared searcher and attaches payload and connection listeners to it. Once the manager is
 * prepared, a factory code leads to startWriting, which fetches a new code from the server when
 * needed, writes it and retries up to MAX_WRITE times. A code that is written or already present
 * then goes to registerDevice, and every change of step goes through setStep, which updates the
 * progress views on the UI thread.
 */
package com.beldanix.app.swtch.activity.device;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.blankj.utilcode.util.ArrayUtils;
import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.activity.main.BaseActivity;
import com.beldanix.app.swtch.bluetooth.BLEDeviceManager;
import com.beldanix.app.swtch.bluetooth.BLEDeviceSearcher;
import com.beldanix.app.swtch.bluetooth.devices.BBA050;
import com.beldanix.app.swtch.bluetooth.devices.BBA050Manager;
import com.beldanix.app.swtch.bluetooth.packet.PigeonPacket;
import com.beldanix.app.swtch.common.PigeonApp;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.DeviceRequest;
import com.beldanix.app.swtch.data.net.model.DeviceResponse;
import com.beldanix.app.swtch.utils.PermissionUtil;
import com.beldanix.app.swtch.utils.SnackBarUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdeferred.DonePipe;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;

/**
 * <pre>
 *     desc   : 장치 등록
 * </pre>
 */
public class DeviceRegistrationActivity extends BaseActivity {
	private static final boolean DEBUG_CLEAR_ID = false;

	/**
	 * step code
	 */
	private static final String STEP_CODE_ERROR = "!";
	private static final String STEP_CODE_DEBUG = "D";

	private static final int REQUEST_BLE = 0x10; //블루투스 권한 요청
	/**
	 * Milliseconds to wait for the device's reply after each write before trying again. The start
	 * delay after prepare is WRITE_WAIT_TIME/5, which is 1000 ms.
	 */
	private static final long WRITE_WAIT_TIME = 5000;
	/**
	 * Upper bound on write attempts counted by writeTryCount. With 4, a fourth write with no reply
	 * ends in E6 and a fourth rejection ends in E5.
	 */
	private static final int MAX_WRITE = 4;

	/**
	 * 진행 상태
	 */
	private enum Step {
		/**
		 * index is the text shown in the step view. WRITE and REGISTER both show "3", so the
		 * visible step number does not change between writing and registering. waitUserAction
		 * shows the action button and allows back, and isError highlights the progress container.
		 */
		PREPARE		("1", true, false, R.string.message_dev003_prepare),
		SEARCH		("2", false, false, R.string.message_dev003_search),
		WRITE		("3", false, false, R.string.message_dev003_write),
		REGISTER	("3", false, false, R.string.message_dev003_register),
		DONE		("4", true, false, R.string.message_dev003_done),

		E1			(STEP_CODE_ERROR, false, true, R.string.message_dev003_E1),
		E2			(STEP_CODE_ERROR, false, true, R.string.message_dev003_E2),
		E3			(STEP_CODE_ERROR, false, true, R.string.message_dev003_E3),
		E4			(STEP_CODE_ERROR, false, true, R.string.message_dev003_E4),
		E5			(STEP_CODE_ERROR, false, true, R.string.message_dev003_E5),
		E6			(STEP_CODE_ERROR, false, true, R.string.message_dev003_E6),
		E7			(STEP_CODE_ERROR, false, true, R.string.message_dev003_E7),

		E_BLE_DISABLED(STEP_CODE_ERROR, false, true, R.string.bluetooth_not_enabled),
		E_LOCATION_REFUSED(STEP_CODE_ERROR, false, true, R.string.location_service_refused),
		E_LOCATION_DISABLED(STEP_CODE_ERROR, false, true, R.string.location_service_disabled),
		E_NO_CODE(STEP_CODE_ERROR, false, true, R.string.message_dev003_no_code),

		DEBUG_CLEAR (STEP_CODE_DEBUG, false, false, R.string.debug_message_dev003_clear_id),
		;

		final String index;
		final boolean waitUserAction;
		final boolean isError;
		@StringRes
		final int messageId;

		Step(String code, boolean action, boolean error, int id) {
			index = code;
			waitUserAction = action;
			isError = error;
			messageId = id;
		}
	}

	/**
	 * Declared volatile so a write is seen by readers on other threads. setStep changes this field
	 * at once on the caller's thread and moves only the view updates to the UI thread.
	 */
	private volatile Step mCurrent = null;

	private BLEDeviceSearcher mSearcher = null;
	/**
	 * Holds at most one manager per screen. onDestroy disconnects it and removes it from the
	 * shared searcher.
	 */
	private BBA050Manager mManager = null;

	/**
	 * Goes up once per startWriting call. Delayed retries compare it with a snapshot to tell
	 * whether a newer attempt has started since.
	 */
	private int writeTryCount = 0;
	/**
	 * The code most recently sent to the device. The payload listener registers it after a
	 * successful reply, and timeout retries send it again.
	 */
	private byte[] pendingCode;

	private TextView mStepView;
	private TextView mPromptView;
	private Button mActionButton;
	private View mProgress;
	private View mProgressContainer;

	@Override
	protected void init() {
		super.init();
		topLeftBackTitle(getString(R.string.register_device));
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_device_registration);

		mSearcher = PigeonApp.getInstance(this).getDeviceSearcher();

		init();

		mProgress = findViewById(R.id.progress_spinner);
		mProgressContainer = findViewById(R.id.progress_step_container);
		mStepView = findViewById(R.id.txt_progress_step);
		mPromptView = findViewById(R.id.txt_prompt_message);
		mActionButton = findViewById(R.id.user_action_button);

		//step
		setStep(Step.PREPARE);

		// The button is visible only in PREPARE and DONE, the two steps with waitUserAction, so
		// only these two branches can run.
		mActionButton.setOnClickListener(v -> {
			if (mCurrent == Step.PREPARE) { // step - 1
				// Moving to SEARCH first hides the button, so a second tap cannot start another
				// scan, and shows the spinner while permissions are checked.
				setStep(Step.SEARCH);
				checkPermissions();
			} else if (mCurrent == Step.DONE) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// mManager is still null if no device was ever connected.
		if (mManager != null) {
			mManager.disconnect();
			mSearcher.removeManager(mManager);
			mManager = null;
		}
	}

	private void checkPermissions() {
		// GRANTED starts the scan and REFUSED shows an error. Any other result shows an
		// explanation and requests the permission, and the answer comes back in
		// onRequestPermissionsResult.
		PermissionUtil.Result result = PermissionUtil.checkSelfPermissions(this, PermissionUtil.PERMISSION_BLE);
		if (result == PermissionUtil.Result.GRANTED) {
			startSearching();
		} else if (result == PermissionUtil.Result.REFUSED) {
			setStep(Step.E_LOCATION_REFUSED);
		} else {
			SnackBarUtil.show(this, "\u84dd\u7259\u6743\u9650\u8bf4\u660e",
					"\u7528\u4e8e\u548c\u8bbe\u5907\u8fdb\u884c\u84dd\u7259\u901a\u4fe1");
			PermissionUtil.requestPermissions(this, PermissionUtil.PERMISSION_BLE, REQUEST_BLE);
		}
	}

	/**
	 * Switches to DEBUG_CLEAR and sends an 8-byte id with every byte set to 0xFF. When the
	 * device's DeviceIdResult arrives in that step, the payload listener moves to DONE.
	 */
	private Promise<Boolean, Object, Object> clearId(@NonNull BBA050Manager manager) {
		setStep(Step.DEBUG_CLEAR);

		byte[] empty = new byte[8];
		Arrays.fill(empty, (byte) 0xFF);

		return manager.sendDeviceIdRequest(empty, null);
	}

	private interface ItemPredicate<T> {
		boolean test(T item);
	}

	/**
	 * Linear search that returns the index of the first item matching the predicate, or -1 if none
	 * matches.
	 */
	private static <T> int indexOf(List<T> list, ItemPredicate<T> predicate) {
		int count = list.size();
		for (int index = 0; index < count; index ++) {
			if (predicate.test(list.get(index))) {
				return index;
			}
		}
		return -1;
	}

	/**
	 * The latest advertisement seen for one device. deviceCode may be null, and startSearching
	 * turns that case into E_NO_CODE.
	 */
	private static class ScanResult {
		final BluetoothDevice device;
		@NonNull
		final BBA050.Variant type;
		@NonNull
		final BLEDeviceSearcher.PDUPayload payload;
		@Nullable
		final byte[] deviceCode;

		public ScanResult(BluetoothDevice device, @NonNull BBA050.Variant type, @NonNull BLEDeviceSearcher.PDUPayload payload, byte[] deviceCode) {
			this.device = device;
			this.type = type;
			this.payload = payload;
			this.deviceCode = deviceCode;
		}
	}

	/**
	 * On true, schedules a check after WRITE_WAIT_TIME that turns a step still at WRITE into E6.
	 * On false, it shows E5 at once.
	 */
	private void handleBindResult(Boolean success) {
		if (success) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(() -> {
				if (mCurrent == Step.WRITE) {
					setStep(Step.E6);
				}
			}, WRITE_WAIT_TIME); // 5초가 지났을때 기기로부터 바인딩과 관련된 응답이 없다면 E6 메시지 띄움
		} else {
			setStep(Step.E5);
		}
	}

	/**
	 * Sends the code to the server as lower-cased text from PigeonPacket.hexString. A success
	 * moves to DONE and any failure moves to E7.
	 */
	private Promise<BaseResponse<BaseResponse.Create>, Object, Object> registerDevice(@NonNull BBA050Manager manager,
																		@NonNull byte[] code) {
		setStep(Step.REGISTER);

		APIManager apiManager = new APIManager(this);
		return APIManager.promiseHandler(new APIManager.CallbackHandler<BaseResponse<BaseResponse.Create>>() {
					@Override
					public void onCreateCallback(@NonNull APIManager.ApiCallback<BaseResponse<BaseResponse.Create>> callback) {
						DeviceRequest.Create request = new DeviceRequest.Create();
						request.deviceCode = PigeonPacket.hexString(code).toLowerCase();

						apiManager.createDevice(request, callback);
					}
				}).done(r -> {
					setStep(Step.DONE);
				}).fail((FailCallback<Object>) e -> {
					setStep(Step.E7);
				});
	}

	/**
	 * Counts the attempt, then writes. A successful send only means the device still has to reply
	 * through the payload listener. If no reply arrives, the 5-second timer tries again. Example:
	 * attempt 1 at 0 s, attempt 2 at 5 s, attempt 4 at 15 s, then E6 at 20 s.
	 */
	private void startWriting(@NonNull BBA050Manager manager, @Nullable byte[] code) {
		writeTryCount ++;
		writeId(manager, code)
			.done(success -> {
				if (success) {
					// Snapshot of the attempt number. A later timeout compares against MAX_WRITE,
					// and acts only while no newer attempt (a retry after a rejection) has started.
					final int currentTryCount = writeTryCount;
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(() -> {
						if (mCurrent == Step.WRITE && writeTryCount == currentTryCount) { // 오류 응답이 오지 않았으면 계속 응답 대기
							if (currentTryCount < MAX_WRITE) { // 한번 더 바인딩 시도
								// Retries pass pendingCode, so they send the code already received
								// from the server again instead of asking for a new one.
								startWriting(manager, pendingCode);
							} else { // MAX_WRITE만큼 시도했으면 포기
								setStep(Step.E6);
							}
						}
					}, WRITE_WAIT_TIME);
				} else {
					setStep(Step.E5);
				}
			})
			.fail((FailCallback<Object>) e -> {
				// Both a failed server request and a failed send end here as E3.
				setStep(Step.E3);
			});
	}

	/**
	 * When id is null, first asks the server for a new code for the manager's device type, then
	 * sends it. pendingCode is stored before each send so the payload listener can find it when
	 * the reply arrives.
	 */
	private Promise<Boolean, Object, Object> writeId(@NonNull BBA050Manager manager, @Nullable byte[] id) {
		setStep(Step.WRITE);

		if (id == null) {
			APIManager apiManager = new APIManager(this);
			return APIManager.promiseHandler(
					new APIManager.CallbackHandler<BaseResponse<DeviceResponse.Register>>() {
						@Override
						public void onCreateCallback(@NonNull APIManager.ApiCallback<BaseResponse<DeviceResponse.Register>> callback) {
							DeviceRequest.Register request = new DeviceRequest.Register();
							request.deviceType = manager.getType().localName;

							apiManager.createDeviceCode(request, callback);
							Log.d("ysk-device-regist", "onCreateCallback");
						}
					}
			).then(new DonePipe<BaseResponse<DeviceResponse.Register>, Boolean, Object, Object>() {
				@Override
				public Promise<Boolean, Object, Object> pipeDone(BaseResponse<DeviceResponse.Register> response) {
					Log.d("ysk-device-regist", "pipeDone");
					// The server returns the code as hex text, which is turned into the bytes
					// written to the device.
					byte[] idToWrite = PigeonPacket.bytesFromHexString(response.data.deviceCode);
					pendingCode = idToWrite;
					return manager.sendDeviceIdRequest(idToWrite, null);
				}
			});
		} else {
			pendingCode = id;
			return manager.sendDeviceIdRequest(id, null);
		}
	}

	private void startConnecting(@NonNull ScanResult result) {
		// The scan finish callback can arrive after the screen has closed. In that case nothing is
		// started.
		if (isFinishing() || isDestroyed())
			return;
		setStep(Step.SEARCH);

		Handler handler = new Handler(Looper.getMainLooper());

		// Only the first call sets up a manager. Later calls do nothing while mManager is set.
		if (mManager == null) {
			BBA050Manager manager = mSearcher.getManager(BBA050Manager.class, result.device, device -> {
				return BBA050Manager.fromDevice(DeviceRegistrationActivity.this, device, result.payload);
			});
			if (manager != null) {
				BBA050Manager.OnPayloadListener payloadListener = (src, type, payload) -> {
					// Handling moves to the UI thread, so payload events, step changes and the
					// Handler timers all run on one thread.
					runOnUiThread(() -> {
						if (payload instanceof BBA050.Payload.DeviceIdResult) {
							byte[] writtenCode = null;
							// DeviceIdResult is acted on only in WRITE or DEBUG_CLEAR. A late
							// reply, for example one that arrives after E6, is ignored.
							if (mCurrent == Step.WRITE) {// 3단계
								BBA050.Payload.DeviceIdResult idResult = (BBA050.Payload.DeviceIdResult) payload;
								writtenCode = pendingCode;

								if (writtenCode != null) {
									if (idResult.success) { // 등록 완료
										Log.d("ysk-bind", "home - 1");
										registerDevice(manager, writtenCode);
									} else {
										// After a rejection, waits 2000 ms and writes the same
										// code again. This happens only if no other attempt, such
										// as a timeout retry, has raised writeTryCount in the
										// meantime. A rejection of attempt 4 ends in E5.
										final byte[] currentPendingCode = writtenCode;
										final int currentTryCount = writeTryCount;
										if (currentTryCount < MAX_WRITE) { // 한번 더 바인딩 시도
											handler.postDelayed(() -> {
												if (writeTryCount == currentTryCount) { // 다른 응답이 오지 않았으면 바인딩 계속 시도
													startWriting(src, currentPendingCode);
												}
											}, 2000);
										} else { // MAX_WRITE만큼 시도했으면 포기
											setStep(Step.E5);
										}
									}
								}
							} else if (mCurrent == Step.DEBUG_CLEAR) {
								setStep(Step.DONE);
							}
						}
					});
				};

				// A disconnect during WRITE or REGISTER ends in E5.
				BLEDeviceManager.ConnectionStateListener connectionStateListener = new BLEDeviceManager.ConnectionStateListener() {
					@Override
					public void didConnectionStateChange(@NonNull BLEDeviceManager m,
																	   boolean connected, boolean firstCalled) {

						// 2 or 3단
						final Step current = mCurrent;
						if (current == Step.SEARCH && connected) {
						} else if (current == Step.WRITE || current == Step.REGISTER) {
							if (!connected) {
								setStep(Step.E5);
							}
						}

						// Once the flow has left SEARCH, a disconnect detaches both listeners, so
						// later events from the shared manager no longer reach this screen.
						if (current != Step.SEARCH && !connected) {
							manager.removeConnectionListener(this);
							manager.removePayloadListener(payloadListener);
						}
					}
				};
				manager.addPayloadListener(payloadListener);
				manager.addConnectionListener(connectionStateListener);

				// Runs when the manager is prepared, and only if the flow is still in SEARCH.
				// After a 1000 ms delay, a factory code leads to writing a new code from the
				// server; any other code is registered as it is.
				manager.enqueueOnPrepareListener(controller -> {
					if (mCurrent == Step.SEARCH) {
						final byte[] deviceCode = result.deviceCode;
						handler.postDelayed(() -> {
							Log.d("ysk-device", "code->" +  ArrayUtils.toString((Object)deviceCode));
							if (BBA050Manager.isFactoryCode(deviceCode)) { // 장치 코드 미등록 상태
								startWriting(controller, null);
							} else {
								Log.d("ysk-bind", "home - 2");
								registerDevice(controller, deviceCode);
							}
						}, WRITE_WAIT_TIME/5);
					}
				});
			}
			// Assigned even when the lookup returned null, so a later call can try again.
			mManager = manager;
		}
	}

	private void startSearching() {

		if (BLEDeviceSearcher.isLocationServiceEnabled(this)) {
			List<ScanResult> results;
			results = new ArrayList<>();

			// Scans for 10,000 ms. Only BBA050 variants that have a payload are kept, with one
			// entry per device that is replaced by its newest advertisement. Callbacks update the
			// list under its lock.
			BLEDeviceSearcher.SearchHandler searchHandler = mSearcher.scan(10_000, (device, payload, handler) -> {
				BBA050.Variant variant = BBA050Manager.getVariant(device);
				if (variant != null && payload != null) {
					byte[] code = BBA050Manager.getDeviceCode(device, payload);
					ScanResult result = new ScanResult(device, variant, payload, code);
					synchronized (results) {
						int deviceIndex = indexOf(results, r -> r.device.equals(device));
						if (deviceIndex >= 0) {
							results.set(deviceIndex, result);
						} else {
							results.add(result);
						}
					}
				}
			});
			if (searchHandler != null) {
				searchHandler.setOnFinishSearch(() -> {
					runOnUiThread(() -> {
						// Zero results gives E1, and more than one gives E2. Exactly one result
						// connects only if it carries a device code.
						final int count = results.size();
						if (count == 0) {
							setStep(Step.E1); // 장치없음
						} else if (count == 1) { // 2단 진입과 동시에 시작
							Log.i("PIGEON_BLE", "found single device");
							ScanResult result = results.get(0);
							if (result.deviceCode != null) {
								startConnecting(result);
							} else {
								setStep(Step.E_NO_CODE);
							}
						} else {
								setStep(Step.E2);
						}
					});
				});
			} else if (!mSearcher.isEnabled()) {
				setStep(Step.E_BLE_DISABLED);
			}

		} else {
			setStep(Step.E_LOCATION_DISABLED);
		}
	}

	private void setStep(@NonNull Step next) {
		mCurrent = next;
		// The spinner shows only for steps that are neither waiting, errors nor DONE. Example:
		// WRITE shows the spinner with no button, while E5 highlights the container with no
		// spinner and no button.
		boolean showProgress = !next.waitUserAction && !next.isError && next != Step.DONE;

		runOnUiThread(() -> {
			mProgress.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
			mProgressContainer.setActivated(next.isError);
			mStepView.setText(next.index);
			mPromptView.setText(getString(next.messageId));
			mActionButton.setVisibility(next.waitUserAction ? View.VISIBLE : View.GONE);
		});
	}

	@Override
	public void onBackPressed() {
		Step status = mCurrent;
		// Back is ignored during SEARCH, WRITE, REGISTER and DEBUG_CLEAR, so the device flow is
		// not cut off part way through.
		if (status == null || status.isError || status.waitUserAction) {
			super.onBackPressed();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// A result other than GRANTED or REFUSED changes nothing, so the step stays at SEARCH.
		PermissionUtil.Result result = PermissionUtil.processResult(grantResults);
		if (result == PermissionUtil.Result.GRANTED) {
			startSearching();
		} else if (result == PermissionUtil.Result.REFUSED){
			setStep(Step.E_LOCATION_REFUSED);
		}
	}
}
