package com.beldanix.app.swtch.device;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beldanix.app.swtch.R;
import com.beldanix.app.swtch.Screens;
import com.beldanix.app.swtch.activity.device.ConnectedDeviceListActivity;
import com.beldanix.app.swtch.activity.device.DeviceRegistrationActivity;
import com.beldanix.app.swtch.activity.device.DeviceTypeActivity;
import com.beldanix.app.swtch.data.net.APIManager;
import com.beldanix.app.swtch.data.net.model.AccessTokenResponse;
import com.beldanix.app.swtch.data.net.model.BaseResponse;
import com.beldanix.app.swtch.data.net.model.LoginRequest;
import com.beldanix.app.swtch.utils.SharedPrefUtil;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.api.ApiServer;

/** Jobs 50-53: the device screens, against the API stand-in and the pump stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private static final String PHONE = "13800000000";
    private ApiServer server;

    @Before
    public void setUp() {
        Screens.startJoda();
        Screens.retrofitOnMainLooper();
        server = ApiServer.start();
        server.addAccount(PHONE, "abc123");
        LoginRequest login = new LoginRequest();
        login.loginId = PHONE;
        login.password = "abc123";
        Application app = RuntimeEnvironment.getApplication();
        APIManager.<BaseResponse<AccessTokenResponse>>promise(cb -> new APIManager(app).login(login, cb));
        Screens.waitUntil(SharedPrefUtil::isLoggedIn);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets one display frame pass, so lists lay out the rows they were given. */
    private static boolean frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        return true;
    }

    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void deviceTypeShowsRegisteredStateAndOpensRegistration() {
        ActivityController<DeviceTypeActivity> controller = Robolectric.buildActivity(DeviceTypeActivity.class).setup();
        DeviceTypeActivity types = controller.get();
        RecyclerView list = types.findViewById(R.id.recycler_view);
        Screens.waitUntil(() -> frame() && list.getChildCount() == 1);
        assertEquals("Breast pump", text(list, 0, R.id.txt_device_name));
        assertEquals("Not registered", text(list, 0, R.id.txt_status));

        // registered meanwhile: the list is read again on resume
        server.bindDevice(PHONE, "0102030405060708", "BPS-PIGEON");
        controller.pause().resume();
        Screens.waitUntil(() -> frame() && text(list, 0, R.id.txt_status).equals("Registered"));
        list.getChildAt(0).performClick();
        Screens.next(types, DeviceRegistrationActivity.class);
    }

    @Test
    public void connectedDeviceListShowsTheRegisteredPumps() {
        server.bindDevice(PHONE, "0102030405060708", "BPS-PIGEON");
        server.bindDevice(PHONE, "a1b2c3d4e5f60718", "BPD-PIGEON");
        ConnectedDeviceListActivity devices = Robolectric.buildActivity(ConnectedDeviceListActivity.class).setup().get();
        RecyclerView list = devices.findViewById(R.id.recycler_view);
        Screens.waitUntil(() -> frame() && list.getChildCount() == 2);
        assertEquals("BPS-PIGEON", text(list, 0, R.id.txt_device_name));
        assertEquals("0102030405060708", text(list, 0, R.id.txt_device_code));
        assertEquals("BPD-PIGEON", text(list, 1, R.id.txt_device_name));
        assertEquals("a1b2c3d4e5f60718", text(list, 1, R.id.txt_device_code));
    }
}
