/*
 * Checks FemasDeepApi's device report for each info type and its permission handling, on a
 * Robolectric activity joined to a shadow Wi-Fi network whose address and MAC the reports must
 * carry. getDeepInfo answers through IFmDeepListener with a success flag, a message and a
 * DeepSupervise, and the tests collect these in order. The info type picks the format: "432" gives
 * apex, "111" gives femas, "ufx" gives ufx, and any other value gives ctp. Permission checks go to
 * the platform, or to an IFmDeepPermissionListener when one is set.
 */
package com.talsaza.femas.deep.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.talsaza.femas.deep.bean.DeepSupervise;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FemasDeepApiTest {
    private static final String PHONE = Manifest.permission.READ_PHONE_NUMBERS;
    private static final String[] NETWORK = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The phone permission comes first, then the four network ones. Requests are expected to list
     * them in this order.
     */
    private static final String[] ALL = {PHONE, NETWORK[0], NETWORK[1], NETWORK[2], NETWORK[3]};

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> answers = new ArrayList<>();
    /**
     * Each answer is stored as {success, msg, info}.
     */
    private final IFmDeepListener listener = (success, msg, info) -> answers.add(new Object[]{success, msg, info});
    private Activity activity;
    private WifiInfo wifi;

    @Before
    public void setUp() throws Exception {
        // a new singleton for each test's application
        ReflectionHelpers.setStaticField(FemasDeepApi.class, "instance", null);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // on Wi-Fi at an address no interface of this machine holds
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Sets the network's type name, which the reports carry as WIFI.
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("192.0.2.7"));
        shadowOf(wifi).setMacAddress("a4:5e:60:12:34:56");
        // apex reports the MAC given here. emptyMacTakesDeviceId replaces it.
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
    }

    /** getDeepInfo with every permission granted, its answer once delivered. */
    private DeepSupervise collect(String infoType) throws InterruptedException {
        // Granting everything first makes getDeepInfo collect instead of asking.
        shadowOf(app).grantPermissions(ALL);
        FemasDeepApi.getInstance(activity).getDeepInfo(activity, infoType, listener);
        // The answer may arrive later through the main looper, so the loop sleeps and drains it up
        // to 100 times at 20 ms each, about 2 s. If nothing comes, get(0) fails the test.
        for (int i = 0; i < 100 && answers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Boolean.TRUE, answers.get(0)[0]);
        DeepSupervise info = (DeepSupervise) answers.get(0)[2];
        // Every format carries the Wi-Fi address set in setUp.
        assertEquals("192.0.2.7", info.getIp());
        return info;
    }

    @Test
    public void apexInfo() throws Exception {
        DeepSupervise info = collect("432");
        // Type "432" maps to apex with key version "0".
        assertEquals("apex", info.getType());
        assertEquals("a4:5e:60:12:34:56", info.getMac());
        assertEquals(0, info.getCode());
        assertEquals("0", info.getKeyVersion());
        // The apex result joins model, Android release and network type with semicolons.
        assertTrue(info.getResult(), info.getResult().startsWith(Build.MODEL + ";Android " + Build.VERSION.RELEASE + ";WIFI;"));
    }

    @Test
    public void femasInfo() throws Exception {
        DeepSupervise info = collect("111");
        assertEquals("femas", info.getType());
        assertEquals(0, info.getCode());
        // The femas result is a JSON object with model and network fields.
        JSONObject result = new JSONObject(info.getResult());
        assertEquals(Build.MODEL, result.getString("model"));
        assertEquals("WIFI", result.getString("network"));
    }

    @Test
    public void ufxInfo() throws Exception {
        DeepSupervise info = collect("ufx");
        assertEquals("ufx", info.getType());
        assertEquals(0, info.getCode());
        // ufx has key version "1111" and a result of key=value pairs separated by "|".
        assertEquals("1111", info.getKeyVersion());
        assertTrue(info.getResult(), info.getResult().startsWith("model=" + Build.MODEL + "|os=Android "));
    }

    @Test
    public void ctpInfoForAnyOtherType() throws Exception {
        // "999" matches none of the named types, so it falls through to ctp.
        DeepSupervise info = collect("999");
        assertEquals("ctp", info.getType());
        assertNull(info.getKeyVersion());
        // The ctp result is Base64 without line breaks. Decoded as UTF-8, its fields are joined
        // with "@".
        String result = new String(Base64.decode(info.getResult(), Base64.NO_WRAP), "UTF-8");
        assertTrue(result, result.startsWith("Android@" + Build.MODEL + "@" + Build.VERSION.RELEASE + "@WIFI@"));
    }

    @Test
    public void emptyMacTakesDeviceId() throws Exception {
        // This fixed address is what Android reports when the real MAC is hidden, and the report
        // then takes ANDROID_ID instead.
        shadowOf(wifi).setMacAddress("02:00:00:00:00:00");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5d3c2b1a");
        assertEquals("5d3c2b1a", collect("111").getMac());
    }

    @Test
    public void missingPermissionsAreRequestedAndAnsweredNoPermissions() {
        // The network permissions are granted but the phone one is not, so the check fails.
        shadowOf(app).grantPermissions(NETWORK);
        // an AppCompat activity, and a plain one such as the Cordova host
        for (Activity host : new Activity[]{activity, Robolectric.buildActivity(Activity.class).setup().get()}) {
            answers.clear();
            FemasDeepApi.getInstance(activity).getDeepInfo(host, "111", listener);
            // The answer comes synchronously, before any looper idle, and carries no info object.
            assertArrayEquals(new Object[]{false, "noPermissions", null}, answers.get(0));
            // The full list is requested on the host passed to getDeepInfo, not on the activity
            // the instance was built with.
            assertArrayEquals(ALL, shadowOf(host).getLastRequestedPermission().requestedPermissions);
        }
    }

    @Test
    public void permissionListenerReplacesCheckAndRequest() {
        boolean[] granted = {false};
        List<String> calls = new ArrayList<>();
        IFmDeepPermissionListener permissions = new IFmDeepPermissionListener() {
            public boolean hasPermissions(Activity a, String[] p) {
                return granted[0];
            }

            public void requestPermissions(Activity a, String[] p) {
                calls.add("request " + p.length);
            }

            public void onCollectFinished() {
                calls.add("finished");
            }
        };
        FemasDeepApi api = FemasDeepApi.getInstance(activity);
        // With a listener set, its methods replace the platform check and request.
        api.setPermissionListener(permissions);
        api.getDeepInfo(activity, "111", listener);
        // The denial goes to the listener's requestPermissions, not to the activity.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        granted[0] = true;
        api.getDeepInfo(activity, "111", listener);
        // The first call asks for all five permissions. The second, now granted, collects and then
        // calls onCollectFinished.
        assertEquals(List.of("request 5", "finished"), calls);
        assertEquals("noPermissions", answers.get(0)[1]);
        assertEquals(Boolean.TRUE, answers.get(1)[0]);
    }

    @Test
    public void checkPermissionsFourStates() {
        FemasDeepApi api = FemasDeepApi.getInstance(activity);
        // Nothing is granted yet.
        assertEquals(FemasDeepApi.NO_ALL_PERMISSIONS, api.checkPermissions(activity));
        shadowOf(app).grantPermissions(NETWORK);
        // The network permissions are granted but the phone one is not.
        assertEquals(FemasDeepApi.NO_PHONE_PERMISSIONS, api.checkPermissions(activity));
        shadowOf(app).denyPermissions(NETWORK[2]);
        shadowOf(app).grantPermissions(PHONE);
        // Phone is granted and fine location is denied while coarse location stays granted, which
        // still gives NO_LOCATION_PERMISSIONS.
        assertEquals(FemasDeepApi.NO_LOCATION_PERMISSIONS, api.checkPermissions(activity));
        shadowOf(app).grantPermissions(NETWORK[2]);
        // Everything is granted again.
        assertEquals(FemasDeepApi.HAS_ALL_PERMISSIONS, api.checkPermissions(activity));
    }
}
