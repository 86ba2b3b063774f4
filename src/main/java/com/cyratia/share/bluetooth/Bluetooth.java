package com.cyratia.share.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * One Bluetooth LE sensor of one type ("any", "hrt", "pwr", "cad", "tmp", "fit") on its own GATT
 * connection. A private BluetoothLeService does the GATT work and the parsing; its broadcasts come
 * to this object on the main thread instead of going out to the system. The owner overrides the
 * hooks writeLog, handle_error, update_device and update_data.
 */
public class Bluetooth {
    // Without data for this long a sensor is "unavailable" and update_data(null) is sent.
    static final int DATA_TIMEOUT = 10000;  // ms

    String type;
    BluetoothLeService engine;
    Handler handler = new Handler(Looper.getMainLooper());
    boolean receiving = false;
    String deviceName = "";
    String deviceAddress = "";
    String state = "";
    boolean data_received = false;
    int connect_count = 0;
    int connect_id = 0;

    public Bluetooth(final Context context, String type) {
        this.type = type;
        engine = new BluetoothLeService() {
            {
                attachBaseContext(context);
            }

            @Override
            public void sendBroadcast(final Intent intent) {
                if (!receiving) return;
                handler.post(new Runnable() {
                    public void run() {
                        receive(intent);
                    }
                });
            }
        };
        engine.setType(type);
        engine.setLogWriter(new BluetoothLeService.LogWriter() {
            @Override
            public void write(String s) {
                writeLog(s);
            }
        });
        engine.onCreate();
    }

    // --- hooks, to be overridden ---

    public void writeLog(String s) {
    }

    public void handle_error(String message) {
    }

    public void update_device(String name, String address, String state, String data) {
    }

    /**
     * The data string of BluetoothLeService split on spaces, e.g. {"hrt", "72", "500"}; null when
     * the data stopped.
     */
    public void update_data(String[] data) {
    }

    // --- API ---

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    /** Number of times data became available before; 0 until the first "available" is handled. */
    public int getConnectCount() {
        return connect_count;
    }

    public void setAutoConnect(boolean b) {
        engine.setAutoConnect(b);
    }

    public void registerReceiver() {
        receiving = true;
    }

    public void unregisterReceiver() {
        receiving = false;
    }

    public void connect(String address) {
        if (!engine.connect(address, ++connect_id)) {
            handler.post(new Runnable() {
                public void run() {
                    handle_error("Connect Failed");
                }
            });
        }
    }

    public void disconnect() {
        handler.removeCallbacks(watchdog);
        if (engine.bluetoothGatt != null) engine.disconnect();
    }

    public void status(String what) {
        if (!what.equals("battery")) return;
        BluetoothGattCharacteristic charact = find(BluetoothLeService.BATTERY_LEVEL);
        if (charact != null) engine.readCharacteristic(charact);
    }

    /** Writes the op code (0x0C: calibration) to the Cycling Power Control Point; its indication gives "cal". */
    public void writeControl(int data) {
        BluetoothGattCharacteristic charact = find(BluetoothLeService.CYCLING_POWER_CONTROL_POINT);
        if (charact == null) {
            if (type.equals("pwr")) handle_error("Calibration");
            return;
        }
        charact.setValue(new byte[] {(byte) data});
        engine.startNotification(charact);
        engine.writeCharacteristic(charact);
    }

    // --- engine broadcasts ---

    BluetoothGattCharacteristic find(String uuid) {
        if (engine.bluetoothGatt == null) return null;
        for (BluetoothGattService service : engine.getSupportedGattServices()) {
            for (BluetoothGattCharacteristic charact : service.getCharacteristics()) {
                if (charact.getUuid().toString().equals(uuid)) return charact;
            }
        }
        return null;
    }

    String measurement() {
        if (type.equals("hrt")) return BluetoothLeService.HEART_RATE_MEASUREMENT;
        if (type.equals("pwr")) return BluetoothLeService.CYCLING_POWER_MEASUREMENT;
        if (type.equals("cad")) return BluetoothLeService.CSC_MEASUREMENT;
        if (type.equals("tmp")) return BluetoothLeService.TEMPERATURE_MEASUREMENT;
        return BluetoothLeService.INDOOR_BIKE_DATA;
    }

    final Runnable watchdog = new Runnable() {
        public void run() {
            if (!data_received && !state.equals("unavailable")) {
                state = "unavailable";
                update_device(deviceName, deviceAddress, state, null);
                update_data(null);
            }
            data_received = false;
            handler.postDelayed(this, DATA_TIMEOUT);
        }
    };

    void services_discovered() {
        if (type.equals("any")) {
            // log all services and characteristics, then report the device once
            for (BluetoothGattService service : engine.getSupportedGattServices()) {
                String uuid = service.getUuid().toString();
                writeLog("service " + uuid + "  " + AllGattServices.lookup(uuid));
                for (BluetoothGattCharacteristic charact : service.getCharacteristics()) {
                    uuid = charact.getUuid().toString();
                    writeLog("   charact " + uuid + "  " + AllGattCharacteristics.lookup(uuid)
                            + "  prop " + charact.getProperties());
                }
            }
            update_device(deviceName, deviceAddress, "available", null);
            return;
        }
        BluetoothGattCharacteristic charact = find(measurement());
        if (charact == null) {
            handle_error("No " + AllGattCharacteristics.lookup(measurement()));
            return;
        }
        engine.startNotification(charact);
        handler.removeCallbacks(watchdog);
        handler.postDelayed(watchdog, DATA_TIMEOUT);
    }

    void receive(Intent intent) {
        String action = intent.getAction();
        String data = intent.getStringExtra(BluetoothLeService.EXTRA_DATA);

        if (action.equals(BluetoothLeService.ACTION_CONNECTED)) {
            deviceName = intent.getStringExtra(BluetoothLeService.EXTRA_NAME);
            deviceAddress = intent.getStringExtra(BluetoothLeService.EXTRA_ADDR);
            state = "connected";
            update_device(deviceName, deviceAddress, state, data);
        } else if (action.equals(BluetoothLeService.ACTION_SERVICES_DISCOVERED)) {
            services_discovered();
        } else if (action.equals(BluetoothLeService.ACTION_DATA_AVAILABLE)) {
            if (data == null) return;  // characteristic without a parser
            data_received = true;
            if (!state.equals("available")) {
                state = "available";
                update_device(deviceName, deviceAddress, state, null);
                connect_count++;
            }
            update_data(data.split(" "));
        } else if (action.equals(BluetoothLeService.ACTION_DISCONNECTED)) {
            handler.removeCallbacks(watchdog);
            String name = deviceName;
            String address = deviceAddress;
            deviceName = "";
            deviceAddress = "";
            state = "disconnected";
            update_device(name, address, state, data);
            update_data(null);
        } else if (action.equals(BluetoothLeService.ACTION_ERROR)) {
            handle_error(data);
        }
    }
}
