/*
 * Watches system broadcasts for battery, Bluetooth, airplane mode, connectivity, headset, screen
 * and volume changes and turns each one into a call on a single CallBack. init builds the one
 * shared instance. Its constructor registers this receiver for every action and asks the Bluetooth
 * headset profile for connected devices, so a device name is ready for Bluetooth reports.
 * onReceive picks a handler by action, and the handler reads the intent or a system service and
 * reports the result. The connectivity handler also closes a stored no-internet session through
 * SessionManager once any network is active.
 */
package com.garnovik;

import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.garnovik.bean.SessionRequest;
import com.garnovik.helper.PreferenceHelper;
import com.garnovik.helper.SessionManager;
import com.garnovik.utils.Logger;

import java.util.List;

/**
 * Singleton receiver; getInstance returns null until init has run.
 */
class Listeners extends BroadcastReceiver {

    private final CallBack callback;
    private final SessionManager sessionManager;
    /**
     * Name of the last connected headset device found by the profile proxy. It stays null if none
     * is found or the lookup fails, and it is sent with Bluetooth-on reports.
     */
    private String name;
    /**
     * Set once by init under the class lock and never cleared.
     */
    private static Listeners INSTANCE;
    private final static String EXTRA_VOLUME_STREAM_TYPE = "android.media.EXTRA_VOLUME_STREAM_TYPE";
    private final static String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    private Listeners(Context context, SessionManager sessionManager, CallBack callBack) {
        this.callback = callBack;
        this.sessionManager = sessionManager;
        // ACTION_BATTERY_CHANGED is sticky, so registering for it delivers the current battery
        // state to onReceive right away.
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_ON));
        context.registerReceiver(this, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        context.registerReceiver(this, new IntentFilter(VOLUME_CHANGED_ACTION));
        // Runs after registration so the headset name is looked up at startup, not only on the
        // next Bluetooth change.
        checkConnected();
    }

    /**
     * Requests the headset profile proxy asynchronously, and the result arrives in
     * serviceListener. If there is no adapter or the request throws, the exception is swallowed
     * and name keeps its value.
     */
    private void checkConnected() {
        try {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            defaultAdapter.getProfileProxy(GarnoVik.getInstance().getContext(), serviceListener, BluetoothProfile.HEADSET);
        } catch (Exception e) {

        }
    }

    public static Listeners getInstance() {
        return INSTANCE;
    }

    /**
     * Receives the headset proxy. Each connected device overwrites name, so with several devices
     * the last one listed wins. The proxy is closed straight after reading it.
     */
    private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {

        @Override
        public void onServiceConnected(int type, BluetoothProfile proxy) {
            List<BluetoothDevice> listOfConnectedDevices = proxy.getConnectedDevices();
            for (BluetoothDevice device : listOfConnectedDevices) {
                try {
                    name = device.getName();
                } catch (SecurityException securityException) {
                    securityException.printStackTrace();
                    Logger.log("Error getting BT device name. SecurityException. Probably No permission granted");
                }
            }
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            defaultAdapter.closeProfileProxy(type, proxy);
        }

        @Override
        public void onServiceDisconnected(int type) {

        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Null or empty actions are ignored; switching on a null String would throw.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        switch (action) {
            // Screen on and screen off both recheck the lock state, since either may change it.
            case Intent.ACTION_SCREEN_ON:
            case Intent.ACTION_SCREEN_OFF:
                handleDeviceLocked(context);
                break;
            case VOLUME_CHANGED_ACTION:
                handleVolume(context, intent);
                break;
            case Intent.ACTION_HEADSET_PLUG:
                handleHeadPhone(context, intent);
                break;
            case Intent.ACTION_BATTERY_CHANGED:
                handleUSBandBattery(intent);
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                handleBluetooth();
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                handleWifi(context);
                break;
            case Intent.ACTION_AIRPLANE_MODE_CHANGED:
                handleAeroplane(context);
                break;
        }
    }

    /**
     * Always reports the level, which is 0 when the extra is absent. USB status is reported only
     * while plugged into USB, and is true only when the status is CHARGING. For example, a full
     * battery on USB gives onUSBStatusChanged(false), and AC charging gives no USB call.
     */
    private void handleUSBandBattery(Intent intent) {
        int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int statusBattery = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = statusBattery == BatteryManager.BATTERY_STATUS_CHARGING;
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        if (callback != null) {
            callback.onBatterInfo(batteryLevel);
            if (usbCharge) {
                callback.onUSBStatusChanged(isCharging);
            }
        }

    }

    /**
     * Reads the stream named in the intent and scales its volume, on a fixed 0 to 15 range, to a
     * percentage using integer arithmetic: 9 gives 9*100/15 = 60, and 7 gives 46.
     */
    private void handleVolume(Context context, Intent intent) {
        int volumeStreamType = intent.getIntExtra(EXTRA_VOLUME_STREAM_TYPE, -1);
        int ringerMode = intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        int current = audio.getStreamVolume(volumeStreamType);
        int mediaVolume = (current * 100 / 15);
        if (callback != null) {
            callback.onVolumeChanged(mediaVolume);
        }
    }

    /**
     * Double-checked creation: only the first call builds the instance and registers receivers,
     * and later calls, even with other arguments, are ignored.
     */
    static void init(Context context, SessionManager sessionManager, CallBack callBack) {
        if (INSTANCE == null) {
            synchronized (Listeners.class) {
                if (INSTANCE == null) {
                    INSTANCE = new Listeners(context, sessionManager, callBack);
                }
            }
        }
    }

    void handleAeroplane(Context context) {
        // Reads the global setting rather than the intent extra; a missing value counts as off.
        boolean isAirplaneModeOn = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
        if (callback != null) {
            callback.onAirplaneModeChanged(isAirplaneModeOn);
        }
    }

    /**
     * Reports only the settled ON and OFF states, so transitional states such as turning on
     * produce no callback. The name sent with ON is whatever the last headset lookup stored, which
     * may be null.
     */
    void handleBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                if (callback != null) {
                    callback.onBluetoothStatusChanged(true, name);
                }
            }
            if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                if (callback != null) {
                    callback.onBluetoothStatusChanged(false, null);
                }
            }
        }
    }

    /**
     * Treats the device as locked if the keyguard is showing or, failing that, if the screen is
     * not interactive. A screen turned off without a keyguard therefore still counts as locked.
     */
    public void handleDeviceLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLocked = km.inKeyguardRestrictedInputMode();
        if (!isLocked) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isLocked = !pm.isInteractive();
        }
        if (callback != null) {
            callback.onScreenLockChanged(isLocked);
        }
    }

    void handleHeadPhone(Context context, Intent intent) {
        // With no intent, registering a null receiver returns the sticky headset broadcast, or
        // null if there has been none.
        if (intent == null) {
            intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
        if (intent != null && Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // State 0 means unplugged and 1 means plugged; any other value, including the -1
            // default, sends nothing.
            int state = intent.getIntExtra("state", -1);
            if (callback != null) {
                if (state == 0) {
                    callback.onHeadPhoneStatusChanged(false);
                }
                if (state == 1) {
                    callback.onHeadPhoneStatusChanged(true);
                }
            }
        }
    }

    /**
     * Wi-Fi reports its SSID, mobile reports data on, and other network types send neither. Any
     * active network closes a pending no-internet session, while no active network reports both
     * Wi-Fi and data as off.
     */
    void handleWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (callback != null) {
            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wfm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                    String networkName = wfm.getConnectionInfo().getSSID();
                    callback.onWifiStatusChanged(true, networkName);
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    callback.onDeviceDataStatusChanged(true);
                }
                // The stored session is closed with the reason "no internet" once connectivity
                // returns.
                SessionRequest noInternetCurrentSession = PreferenceHelper.getInstance().getNoInternetCurrentSession();
                if (noInternetCurrentSession != null) {
                    sessionManager.sessionClose("no internet", noInternetCurrentSession);
                }
            } else {
                callback.onWifiStatusChanged(false, "");
                callback.onDeviceDataStatusChanged(false);
            }
        }
    }

    /**
     * Implemented by the owner passed to init. The handlers above call the first nine methods; the
     * three song methods are not called from this receiver.
     */
    interface CallBack {
        void onWifiStatusChanged(boolean wifiState, String name);

        void onDeviceDataStatusChanged(boolean state);

        void onHeadPhoneStatusChanged(boolean state);

        void onBatterInfo(int level);

        void onUSBStatusChanged(boolean isCharging);

        void onScreenLockChanged(boolean state);

        void onBluetoothStatusChanged(boolean state, String name);

        void onAirplaneModeChanged(boolean mode);

        void onVolumeChanged(int volume);

        void onSongEnd();

        void onSongStateChanged(boolean start);

        void onSongStart();
    }
}
