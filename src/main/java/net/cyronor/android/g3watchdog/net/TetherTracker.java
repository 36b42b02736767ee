package net.cyronor.android.g3watchdog.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.cyronor.android.g3watchdog.error.LoggedException;

/**
 * Tracks the tethering state (USB, Bluetooth, WiFi) and notifies listeners of changes.
 */
public final class TetherTracker {

    // static singleton instance
    private static TetherTracker instance = null;

    /**
     * Interface to implement to receive notifications about tethering sessions start and stop.
     */
    public interface TetherListener {
        void onUsbStopped();

        void onUsbStarted(String iface);

        void onBluetoothStopped();

        void onBluetoothStarted(String iface);

        void onWifiStopped();

        void onWifiStarted(String iface);
    }

    // members
    private Context context;
    private BroadcastReceiver receiver;
    Integer state; // null=not initialized, 0=not tethering, else bit flags: 1=WiFi, 2=USB, 4=Bluetooth
    public String usbInterface, bluetoothInterface, wifiInterface; // set to not-null when tethering
    public List<TetherListener> listeners;

    /**
     * Static access to the single instance of this singleton.
     */
    public static synchronized TetherTracker getInstance(Context context) {
        if (instance == null) {
            instance = new TetherTracker(context);
        }
        return instance;
    }


    /**
     * Private constructor. Register the tethering broadcast receiver on the given context.
     */
    private TetherTracker(Context context) {
        this.context = context;
        state = null;
        usbInterface = bluetoothInterface = wifiInterface = null;
        listeners = new ArrayList<TetherListener>();
        receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context c, Intent intent) {
                if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O )
                {
                    String[] activeTetherList = intent.getStringArrayExtra("tetherArray");
                    updateInterfaces(activeTetherList);
                }
                else
                {
                    ArrayList<String> activeArray = (ArrayList<String>) intent.getSerializableExtra("activeArray");
                    updateInterfaces(activeArray.toArray(new String[activeArray.size()]));
                }

            }
        };
        try {
            context.registerReceiver(receiver, new IntentFilter("android.net.conn.TETHER_STATE_CHANGED"));
        } catch (Exception e) {
            throw new LoggedException(e, "3gw.TetherTracker", "Can't register receiver");
        }
    }

    /**
     * Retrieves the current tethering state (0, or a combination of flags 1=WiFi, 2=USB, 4=Bluetooth).
     */
    public final Integer getState() {
        updateInterfaces(NetTypes.getTetheredInterfaces(context));
        return state;
    }

    /**
     * Is USB tethering on ?
     */
    private boolean hasUsb() {
        return state != null && (state & 2) != 0;
    }

    /**
     * Is Bluetooth tethering on ?
     */
    private boolean hasBluetooth() {
        return state != null && (state & 4) != 0;
    }

    /**
     * Is WiFi tethering on ?
     */
    private boolean hasWifi() {
        return state != null && (state & 1) != 0;
    }

    @Override
    public final String toString() {
        return String.format("[TetherTracker state=%s, usbTetheredInterfaceName=%s, bluetoothTetheredInterfaceName=%s, wifiTetheredInterfaceName=%s]", state, usbInterface, bluetoothInterface, wifiInterface);
    }

    // compare the list of tethered interfaces with details on the state, and update accordingly
    private synchronized void updateInterfaces(String[] activeArray) {
        // init if required
        if (state == null) {
            state = 0;
        }
        // test USB tethering
        String iface = NetTypes.findUsbInterface(activeArray);
        if (iface != null) {
            if (!hasUsb()) {
                usbInterface = iface;
                state |= 2;
                // trigger listeners
                for (TetherListener listener : listeners) listener.onUsbStarted(iface);
                // log
                if (Log.isLoggable("3gw.TetherTracker", Log.DEBUG))
                    Log.d("3gw.TetherTracker", String.format("Start tethering on USB interface %s", iface));
            }
        } else {
            if (hasUsb()) {
                // USB tethering stops
                if (Log.isLoggable("3gw.TetherTracker", Log.DEBUG))
                    Log.d("3gw.TetherTracker", String.format("Stopped tethering on USB interface %s", usbInterface));
                // trigger listeners
                for (TetherListener listener : listeners) listener.onUsbStopped();
                // flag
                usbInterface = null;
                state &= ~2;
            }
        }

        // test Bluetooth tethering
        iface = NetTypes.findBluetoothInterface(activeArray);
        if (iface != null) {
            if (!hasBluetooth()) {
                bluetoothInterface = iface;
                state |= 4;
                // trigger listeners
                for (TetherListener listener : listeners) listener.onBluetoothStarted(iface);
                // log
                if (Log.isLoggable("3gw.TetherTracker", Log.DEBUG))
                    Log.d("3gw.TetherTracker", String.format("Start tethering on Bluetooth interface %s", iface));
            }
        } else {
            if (hasBluetooth()) {
                // Bluetooth tethering stops
                if (Log.isLoggable("3gw.TetherTracker", Log.DEBUG))
                    Log.d("3gw.TetherTracker", String.format("Stopped tethering on Bluetooth interface %s", bluetoothInterface));
                // trigger listeners
                for (TetherListener listener : listeners) listener.onBluetoothStopped();
                // flag
                bluetoothInterface = null;
                state &= ~4;
            }
        }

        // test WiFi tethering (access point)
        iface = NetTypes.findWifiInterface(activeArray);
        if (iface != null) {
            if (!hasWifi()) {
                wifiInterface = iface;
                state |= 1;
                // trigger listeners
                for (TetherListener listener : listeners) listener.onWifiStarted(iface);
                // log
                if (Log.isLoggable("3gw.TetherTracker", Log.DEBUG))
                    Log.d("3gw.TetherTracker", String.format("Start tethering on WiFi interface %s", iface));
            }
        } else {
            if (hasWifi()) {
                // WiFi tethering stops
                if (Log.isLoggable("3gw.TetherTracker", Log.DEBUG))
                    Log.d("3gw.TetherTracker", String.format("Stopped tethering on WiFi interface %s", wifiInterface));
                // trigger listeners
                for (TetherListener listener : listeners) listener.onWifiStopped();
                // flag
                wifiInterface = null;
                state &= ~1;
            }
        }
    }

}
