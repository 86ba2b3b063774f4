/*
 * Runs a bound Android service that holds one BLE GATT connection at a time and turns its events
 * into broadcast intents. A client gets the instance through getService and calls connect. It
 * waits for ACTION_CONNECTED and then ACTION_SERVICES_DISCOVERED, and only then reads
 * characteristics, writes them or starts notifications. The GATT callback built in onCreate feeds
 * broadcastUpdate, which parses known characteristics such as heart rate, cycling power, cadence,
 * indoor bike and temperature into short text lines in EXTRA_DATA. Descriptor and characteristic
 * writes run on MyThread workers that poll volatile flags set by the callback, and unexpected
 * disconnects trigger a limited number of reconnects.
 */
package com.cyratia.share.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.cyratia.share.system.MyThread;

import java.util.List;
import java.util.UUID;

public class BluetoothLeService extends Service {
    /**
     * Bit masks tested against BluetoothGattCharacteristic.getProperties(); they match the
     * platform's PROPERTY_READ, PROPERTY_WRITE, PROPERTY_NOTIFY and PROPERTY_INDICATE values.
     */
    final static int PROPERTY_READ      = 0x02;
    final static int PROPERTY_WRITE     = 0x08;
    final static int PROPERTY_NOTIFY    = 0x10;
    final static int PROPERTY_INDICATE  = 0x20;

    /**
     * Values that write_descriptor puts into the client characteristic configuration descriptor to
     * turn indications or notifications on at the peripheral.
     */
    final static byte[] ENABLE_INDICATION_VALUE = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
    final static byte[] ENABLE_NOTIFICATION_VALUE = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;

    // constant values
    public static final String ACTION_CONNECTED = "ACTION_CONNECTED";
    /**
     * Intent actions sent through sendBroadcast; every broadcast also carries EXTRA_TYPE and
     * EXTRA_ID so receivers can tell which service instance and which connect call it belongs to.
     */
    public static final String ACTION_DISCONNECTED = "ACTION_DISCONNECTED";
    public static final String ACTION_ERROR = "ACTION_ERROR";
    public static final String ACTION_SERVICES_DISCOVERED = "ACTION_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String EXTRA_NAME = "EXTRA_NAME";
    public static final String EXTRA_ADDR = "EXTRA_ADDR";
    public static final String EXTRA_ID = "EXTRA_ID";
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final String EXTRA_BYTES = "EXTRA_BYTES";
    /**
     * Full UUID strings that broadcastUpdate compares with characteristic.getUuid().toString()
     * using a case-sensitive equals, so they only match if they use the same lower-case full form
     * that UUID.toString produces.
     */
    public static final String BATTERY_LEVEL = AllGattCharacteristics.BATTERY_LEVEL;
    public static final String TEMPERATURE_MEASUREMENT = AllGattCharacteristics.TEMPERATURE_MEASUREMENT;
    public static final String HEART_RATE_MEASUREMENT = AllGattCharacteristics.HEART_RATE_MEASUREMENT;
    public static final String CYCLING_POWER_MEASUREMENT = AllGattCharacteristics.CYCLING_POWER_MEASUREMENT;
    public static final String CYCLING_POWER_CONTROL_POINT = AllGattCharacteristics.CYCLING_POWER_CONTROL_POINT;
    public static final String CSC_MEASUREMENT = AllGattCharacteristics.CSC_MEASUREMENT;
    public static final String INDOOR_BIKE_DATA = AllGattCharacteristics.INDOOR_BIKE_DATA;
    public static final String CLIENT_CHARACTERISTIC_CONFIGURATION = AllGattDescriptors.CLIENT_CHARACTERISTIC_CONFIGURATION;
    /**
     * Casts the binder returned by onBind back to LocalBinder; only a binder from this service in
     * the same process works, and any other IBinder throws ClassCastException.
     */
    public static BluetoothLeService getService(IBinder iBinder){
        return ((LocalBinder) iBinder).getService();
    }

    /**
     * Current GATT connection, or null after close; volatile because reconnect replaces it from a
     * worker thread while callbacks and public methods read it.
     */
    volatile BluetoothGatt bluetoothGatt;
    BluetoothDevice bluetoothDevice = null;
    BluetoothGattCallback bluetoothGattCallback;
    /**
     * Address the client wants to stay connected to: connect sets it and disconnect clears it to
     * empty. A STATE_DISCONNECTED while it is non-empty counts as unexpected and starts reconnect.
     */
    String connectAddress = "";
    /**
     * Address of the device last reported as connected, empty when not connected or after a
     * failure; connect reuses bluetoothGatt only when the requested address equals this.
     */
    String deviceAddress = "";
    boolean autoConnect = false;
    /**
     * Label added to every log line and sent with every broadcast as EXTRA_TYPE; the client sets
     * it through setType.
     */
    String type = "any";
    /**
     * Handshake between the worker threads in write_descriptor and write_characteristic and the
     * GATT callback: the worker clears the flag, the callback sets it, and the counters limit how
     * long the worker polls.
     */
    volatile boolean descriptorWritten = false;
    int     descriptorWriteCount = 0;
    volatile boolean characteristicWritten = false;
    int     characteristicWriteCount = 0;
    /**
     * Unexpected disconnects since the last successful connect or the last connect call; reconnect
     * is no longer tried once it reaches 5.
     */
    int reconnect_count = 0;
    /**
     * Caller-chosen id passed to connect and echoed in every broadcast as EXTRA_ID.
     */
    int connect_id = 0;
    BluetoothManager bluetoothManager;
    BluetoothAdapter bluetoothAdapter;
    IBinder iBinder;
    LogWriter logWriter = null;

    /**
     * Binder handed to clients by onBind; getService returns the running service object itself, so
     * calls go straight to this instance.
     */
    public class LocalBinder extends Binder{
        public BluetoothLeService getService(){
            return BluetoothLeService.this;
        }
    }

    //region log

    void log(String msg) {
        Log.d("BLE Service", msg);

        // Output always goes to logcat; the file-style writer is optional.
        if (logWriter == null) return;
		
		// An empty message is passed on as an empty line and serves as a separator before each
		// operation. Other lines get the type prefix, e.g. type "hr" and message "connect" give
		// "BLE (hr) connect".
		if (msg.equals("")) logWriter.write("");
		else logWriter.write("BLE (" + type + ") " + msg);
    }

	/**
	 * Sink for log lines; write does nothing by default, so a subclass overrides only what it
	 * needs.
	 */
	public abstract static class LogWriter {
		public void write(String s) {}
	}

    /**
     * A null writer turns this output off again, while logcat output continues.
     */
    public void setLogWriter(LogWriter writer) {
        logWriter = writer;
    }

    //endregion

    public void setAutoConnect(boolean value) {
        // Used by the next connectGatt call in connect or reconnect; an existing connection is not
        // changed.
        autoConnect = value;
    }
    public void setType(String value) {
        type = value;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the first eight characters of the UUID string, the part before the first hyphen; it
     * is used only to keep log lines short.
     */
    public String getUuid(BluetoothGattCharacteristic charact) {
        // return bluetooth UUID substring
        return charact.getUuid().toString().substring(0,8);
    }

    /**
     * Broadcasts a state change with optional text in EXTRA_DATA; a null data leaves the extra
     * out.
     */
    void broadcastUpdate(final String action, final String data) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_ID, connect_id);

        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    /**
     * Broadcasts a connection event with the device's name and address; a device without a name
     * reports "EMPTY NAME", so EXTRA_NAME is never null.
     */
    void broadcastUpdate(final String action,
                         final BluetoothDevice device,
                         final String value) {

        final Intent intent = new Intent(action);
        
        String name = device.getName();
        if (name == null) name = "EMPTY NAME";
        
        final String addr = device.getAddress();

        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_ID, connect_id);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_ADDR, addr);

        if (value != null) {
            intent.putExtra(EXTRA_DATA, value);
        }
        sendBroadcast(intent);
    }

    /**
     * Turns a characteristic value into a broadcast. EXTRA_BYTES always holds the raw bytes as
     * hex. For known UUIDs, EXTRA_DATA holds a text line that starts with a short tag (cal, bat,
     * fit, tmp, hrt, pwr, cad) followed by space-separated numbers. Unknown UUIDs are logged and
     * broadcast without EXTRA_DATA.
     */
    void broadcastUpdate(final String action,
                         final BluetoothGattCharacteristic charact) {

        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_ID, connect_id);

        final String uuid = charact.getUuid().toString();
        
        String bytes = new String("");
        byte[] data = charact.getValue();
        // Each byte becomes two upper-case hex digits and a space, e.g. {0x5A, 0x01} gives "5A 01
        // " with a trailing space; a null or empty value leaves the string empty.
        if (data != null && data.length > 0) {
            for(byte b : data) {
                bytes += String.format("%02X ", (byte) b);
            }
        }

        intent.putExtra(EXTRA_BYTES, bytes);


        // The first three bytes are read as unsigned values and printed together, e.g. bytes 0x20
        // 0x01 0x01 give "cal 200101".
        if (uuid.equals(CYCLING_POWER_CONTROL_POINT)) {
            // onCharacteristicChange
            int a = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int b = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            int c = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
            String s = String.format("cal %02X%02X%02X", a, b, c);
            log(s);
            intent.putExtra(EXTRA_DATA, s);
            sendBroadcast(intent);
        } else if (uuid.equals(BATTERY_LEVEL)) {
            // A single unsigned byte, e.g. 0x57 gives "bat 87".
            int bat = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            String s = String.format("bat %d", bat);
            intent.putExtra(EXTRA_DATA, s);
            sendBroadcast(intent);
        } else if (uuid.equals(INDOOR_BIKE_DATA)) {
            // The first two bytes are a little-endian flag word. A set bit 0 means speed is
            // absent, while for every other bit a set value means its field is present.
            int flags = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            // Optional fields are read from offset 2 onward. Each field that is present moves idx
            // forward by its own width, so these flag checks must stay in this order, or every
            // later field is read from the wrong offset.
            int idx = 2;
            int lowByte, midByte, highByte;
            int speed = -1;
            int dist = -1;
            int avgspeed = -1;
            int cad = -1;
            int avgcad = -1;
            int hr = -1;
            int avghr = -1;
            int pwr = -1;
            int avgpwr = -1;
            int rescal = -1;
            int time = -1;

            // Trace for flags 0x0044 (bits 2 and 6): bit 0 is clear, so speed is read at 2 and idx
            // becomes 4; cadence at 4 makes it 6; power at 6 makes it 8.
            if ((flags & 1) != 0) {
                // 0 - MORE DATA (speed not present)
            } else {
                // 1 - SPEED
                speed = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                idx += 2;
            }

            if ((flags & 2) == 0) {
                // 1 - AVG SPEED
            } else {
                avgspeed = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                idx += 2;
            }

            if ((flags & 4) == 0) {
                // 2 - CADENCE PRESENT
            } else {
                cad = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                idx += 2;
            }

            if ((flags & 8) == 0) {
                // 3 - AVERAGE CADENCE PRESENT
            } else {
                avgcad = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                idx += 2;
            }

            if ((flags & 16) == 0) {
                // 4 - TOTAL DISTANCE PRESENT
            } else {
                lowByte = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, idx);
                idx += 1;
                midByte = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, idx);
                idx += 1;
                highByte = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, idx);
                idx += 1;

                // Total distance is a 24-bit little-endian value built from three bytes, e.g.
                // 0x10, 0x27, 0x00 give 0x002710 = 10000.
                dist = (highByte << 16) + (midByte << 8) + lowByte;
            }

            if ((flags & 32) == 0) {
                // 5 - RESISTANCE LEVEL PRESENT
            } else {
                // Resistance and both power fields are signed 16-bit, unlike the unsigned speed
                // and cadence fields.
                rescal = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, idx);
                idx += 2;
            }

            if ((flags & 64) == 0) {
                // 6 - IMSTANTANEOUS POWER
            } else {
                pwr = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, idx);
                idx += 2;
            }

            if ((flags & 128) == 0) {
                // 7 - AVERAGE POWER
            } else {
                avgpwr = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, idx);
                idx += 2;
            }

            // Expended energy takes five bytes (two, two, one). The values are read only so that
            // idx moves past them; none of them is reported.
            if ((flags & 256) == 0) {
                // 8 - EXPENDED ENERGY
            } else {
                // EnergyTotal
                int et = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                idx += 2;
                // EnergyPerHour
                int eh   = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                idx += 2;
                // EnergyPerMinute
                int em   = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, idx);
                idx += 1;
            }

            if ((flags & 512) == 0) {
                // 9 - HEART RATE
            } else {
                hr = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, idx);
                idx += 1;
            }

            if ((flags & 1024) == 0) {
                // 10 - AVG HEART RATE
            } else {
                avghr = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, idx);
                idx += 1;
            }

            if ((flags & 2048) == 0) {
                // 11 - ELAPSED TIME
            } else {
                time = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                idx += 2;
            }

            if ((flags & 4096) == 0) {
                // 12 - REMAINING TIME
            } else {
                time = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                idx += 2;
            }

            // Only four of the parsed values are sent, in the order distance, speed, power,
            // cadence, and any field absent from the packet shows as -1, e.g. "fit -1 1500 120
            // 180".
            String s = "fit " + dist + " " + speed + " " + pwr + " " + cad;
            intent.putExtra(EXTRA_DATA, s);
            sendBroadcast(intent);
        } else if (uuid.equals(TEMPERATURE_MEASUREMENT)) {
            // 0 - flag - 1 byte    FORMAT_UINT8
            // 1 - ieee - 4 bytes   FORMAT_FLOAT (IEEE-11073)
            // 5 - time - 2 bytes   FORMAT_UINT16
            // 7 - time - 5 x 1 byte FORMAT_UINT8

            int flags = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            // The 4 bytes at offset 1 are an IEEE-11073 FLOAT: 24-bit mantissa, 8-bit exponent.
            float tmp = charact.getFloatValue(BluetoothGattCharacteristic.FORMAT_FLOAT, 1);

            // Bit 0 set means the reading is in Fahrenheit and is converted, so every tmp value
            // sent is Celsius, e.g. 98.6 becomes about 37.0.
            if ((flags & 0x1) != 0) {
                // Fahrenheit
                tmp = (tmp - 32.0f) * 5.0f / 9.0f; // Celcius
            }

            // The timestamp fields are read but not used; the output depends only on the
            // temperature.
            if ((flags & 0x2) != 0) {
                // Timestamp present
                int time = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);
                int s = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 7);
                int h = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 8);
                int m = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 9);
                int d = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 10);
                int mo = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 11);
            }
            log("tmp = " + tmp);

            // Sends hundredths of a degree rounded half up, e.g. 37.0 gives "tmp 3700" and 36.456
            // gives "tmp 3646".
            String s = String.format("tmp %d", (int)(tmp * 100 + 0.5f));
            log("s   = " + s);

            intent.putExtra(EXTRA_DATA, s);
            sendBroadcast(intent);
        } else if (uuid.equals(HEART_RATE_MEASUREMENT)) {
            // Flag bit 0 selects a 16-bit or an 8-bit heart rate, and bit 3 adds a two-byte energy
            // field that is skipped; any bytes left after that are RR intervals.
            int flags = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int idx = 1;

            int hrt;
            if((flags & 1) != 0) {
                hrt = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                idx += 2;
            } else {
                hrt = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, idx);
                idx++;
            }
            if((flags & 8) != 0) {
                int energy = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                idx += 2;
            }
            String s = String.format("hrt %d", hrt);
            // Each RR interval is in 1/1024 s and is converted to rounded milliseconds. The loop
            // needs at least two bytes left, so an odd trailing byte is ignored. E.g. flags 0x10,
            // rate 72 and interval 0x0400 give "hrt 72 1000".
            while (idx < data.length - 1) {
                int msec = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                idx += 2;
                s += " " + ((int)((msec / 1.024f) + 0.5f));
            }

            intent.putExtra(EXTRA_DATA, s);
            sendBroadcast(intent);
        } else if (uuid.equals(CYCLING_POWER_MEASUREMENT)) {
            // Flags are a 16-bit word at 0 and instantaneous power is a signed 16-bit value at 2,
            // so optional fields start at offset 4 and are read in flag-bit order.
            int flags = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
            int idx = 4;
            int pwr = -1;
            int bal = -1;
            int acr = -1;
            long whr = -1;
            int wht = -1;
            int ccr = -1;
            int cct = -1;

            if ((flags & 1) == 0) {
                // 0 - BALANCE NOT PRESENT
            } else {
                bal = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, idx);
                idx += 1;
            }
            if ((flags & 4) == 0) {
                // 2 - ACCUM TORQUE NOT PRESENT
            } else {
                // RESOLUTION 1/32 Nm
                acr = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                // Accumulated torque in 1/32 Nm is rounded to whole units, e.g. 320 gives 10.
                float f = (acr / 32.0f) + 0.5f;
                acr = (int) f;
                idx += 2;
            }
            if ((flags & 16) == 0) {
                // 4 - WHEEL REV NOT PRESENT
            } else {
                // Wheel revolutions are a 32-bit count, followed by the event time in 1/2048 s,
                // which is turned into milliseconds, e.g. 2048 gives 1000.
                whr = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, idx);
                idx += 4;

                // RESOLUTION 1/2048 s
                wht = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                float f = (wht / 2.048f) + 0.5f;
                wht = (int) f;
                idx += 2;
            }
            if ((flags & 32) == 0) {
                // 5 - CRANK REV NOT PRESENT
            } else {
                // Crank data is the last field handled, so idx is not advanced. Its event time in
                // 1/1024 s becomes milliseconds, e.g. 1024 gives 1000.
                ccr = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);

                // RESOLUTION 1/1024 s
                cct = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx + 2);
                float f = (cct / 1.024f) + 0.5f;
                cct = (int) f;
            }

            // Output order is power, balance, torque, wheel revolutions, wheel time, crank
            // revolutions, crank time, with -1 for each absent field.
            pwr = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
            String s = "pwr " + pwr + " " + bal + " " + acr + " " + whr + " "
                    + wht + " " + ccr + " " + cct ;
            intent.putExtra(EXTRA_DATA, s);
            sendBroadcast(intent);
        } else if (uuid.equals(CSC_MEASUREMENT)) {
            // Flags are one byte. Wheel data (32-bit revolutions, 16-bit time) comes first when
            // bit 0 is set, then crank data (16-bit revolutions, 16-bit time) when bit 1 is set.
            // Times in 1/1024 s become milliseconds, and absent fields stay 0, not -1.
            int flags = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int acr = 0;
            int cct = 0;
            int ccr = 0;
            int rct = 0;
            int idx = 1;

            if ((flags & 1) == 0) {
                // 0 - WHEEL REV NOT PRESENT
            } else {
                acr = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, idx);
                idx += 4;

                cct = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                float f = (cct / 1.024f) + 0.5f;
                cct = (int) f;
                idx += 2;
            }

            if ((flags & 2) == 0) {
                // 1 - CRANK REV NOT PRESENT
            } else {
                rct = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                idx += 2;

                ccr = charact.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, idx);
                float f = (ccr / 1.024f) + 0.5f;
                ccr = (int) f;
            }
            // Order is wheel revolutions, wheel time, crank revolutions, crank time, as held in
            // acr, cct, rct and ccr.
            String s = "cad " + acr + " " + cct + " " + rct + " " + ccr;
            intent.putExtra(EXTRA_DATA, s);
            sendBroadcast(intent);
        } else {
            // Unknown characteristics are logged after a blank separator line and still broadcast,
            // with only EXTRA_BYTES and no EXTRA_DATA.
            log("");
            log("broadcastUpdate");
            log("uuid = " + uuid);
            log("bytes = " + bytes);

            sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        log("onBind");
        
        // Returns the LocalBinder made in onCreate, which exists even when Bluetooth setup stopped
        // early there.
        return iBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that
        // BluetoothGatt.close() is called to ensure that resources
        // are cleaned up properly.  In this particular example,
        // close() is invoked when the UI is disconnected from the Service.

        close();

        // Closing on unbind drops the GATT connection whenever the last client unbinds, so a
        // client that binds again must call connect again.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // close checks for null, so running it after onUnbind has already closed only logs.
        close();

        super.onDestroy();
    }

    /**
     * Drops the failed connection and, after a pause on a new MyThread, opens a fresh one to
     * bluetoothDevice with the same callback and the current autoConnect setting; the result
     * arrives again in onConnectionStateChange.
     */
    void reconnect() {
        // should be connected, but got a disconnect message

        log("RECONNECT (" + reconnect_count + ")  " + connectAddress);

        bluetoothGatt.disconnect();
        bluetoothGatt.close();

        // short sleep before reconnect
        MyThread thrd = new MyThread() {
            public void run() {
                sleep(1000);

                // close() clears the gatt; no new connection is opened after that
                if (bluetoothGatt == null) return;

                // try to reconnect with gatt
                bluetoothGatt = bluetoothDevice.connectGatt(
                        getApplicationContext(),
                        autoConnect, bluetoothGattCallback,
                        BluetoothDevice.TRANSPORT_LE);
            }
        };
        thrd.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        log("onCreate");

        iBinder = new LocalBinder();
        bluetoothManager = (BluetoothManager)
                getSystemService(Context.BLUETOOTH_SERVICE);

        // When the manager or adapter is missing, setup stops here and the GATT callback is never
        // created.
        if (bluetoothManager == null) {
            log("bluetoothManager = null");
            return;
        }

        // initialize the bluetooth adapter
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            log("bluetoothAdapter = null");
            return;
        }

        // One callback object serves every connection this service opens, including those made by
        // reconnect, so its state changes go through the shared fields.
        bluetoothGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt,
                                                int status,
                                                int newState) {
                BluetoothDevice device = gatt.getDevice();

                log("onConnectionStateChange");
                log("status = " + status);
                log("newState = " + newState);

                // A non-success status is reported as ACTION_ERROR and the connection is closed;
                // reconnect is not tried on this path, whatever connectAddress holds.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    String msg = "Connect Failed (" + status + ")";
                    log (msg);

                    broadcastUpdate(ACTION_ERROR, msg);

                    deviceAddress = "";

                    if (gatt != null) {
                        gatt.disconnect();
                        gatt.close();
                    }
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    log("STATE_CONNECTED");

                    deviceAddress = device.getAddress();

                    String msg = "";
                    // After a reconnect, the retry count is sent as EXTRA_DATA, e.g. "2" after two
                    // unexpected drops; a first connection sends an empty string.
                    if (reconnect_count > 0) {
                        msg += reconnect_count;
                    }

                    broadcastUpdate(ACTION_CONNECTED, device, msg);

                    reconnect_count = 0;

                    // The discovery result arrives in onServicesDiscovered; if the request cannot
                    // start, the connection is closed without a broadcast.
                    if (!bluetoothGatt.discoverServices()) {
                        log("discoverServices failed");
                        deviceAddress = "";
                        gatt.close();
                    }

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    log("STATE_DISCONNECTED");
                    log("addr = " + connectAddress);

                    if (!connectAddress.equals("")) {
                        // we were supposed to be connected

                        log("UNEXPECTED DISCONNECT");

                        // Counts 1 to 4 trigger reconnect; on the fifth unexpected drop nothing
                        // more is done here and no ACTION_DISCONNECTED is sent.
                        reconnect_count++;
                        if (reconnect_count < 5) reconnect();
                    } else {
                        log("broadcastUpdate");

                        // A requested disconnect, with connectAddress cleared by disconnect, is
                        // reported to clients and the GATT is closed.
                        deviceAddress = "";
                        broadcastUpdate(ACTION_DISCONNECTED, device, null);
                        gatt.close();
                    }
                }
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor
                    descriptor, int status) {
                log("onDescriptorWrite");
                log("status = " + status);

                // Success ends the retry loop in write_descriptor; a failure leaves the flag
                // clear, so the loop writes again.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    log("count = " + descriptorWriteCount);
                    descriptorWritten = true;
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor
                    descriptor, int status) {
                log("onDescriptorRead");
                log("status = " + status);
            }

            @Override
            public void onServiceChanged(BluetoothGatt gatt) {
                log("onServiceChanged");

            }

            @Override
            // New services discovered
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                log("onServicesDiscovered");
                log("status = " + status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Clients wait for this action before calling getSupportedGattServices or
                    // using characteristics.
                    broadcastUpdate(ACTION_SERVICES_DISCOVERED, (String) null);
                }
                else {
                    log("ERROR: status = " + status);
                }
            }

            @Override
            // Result of a characteristic read operation
            public void onCharacteristicRead(BluetoothGatt gatt,
                                             BluetoothGattCharacteristic characteristic,
                                             int status) {
                log("onCharacteristicRead");
                log("status = " + status);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // A read started by readCharacteristic is parsed and broadcast the same way as
                    // a notification, as ACTION_DATA_AVAILABLE.
                    broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
                } else {
                    log("failed");
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt,
                                              BluetoothGattCharacteristic characteristic,
                                              int status) {
                log("onCharacteristicWrite");

                String uuid = getUuid(characteristic);
                log("uuid = " + uuid);

                String bytes = new String("");
                if (characteristic != null && characteristic.getValue() != null) {
                    for(byte b : characteristic.getValue()) {
                        bytes += String.format("%02X ", (byte) b);
                    }
                }
                log("status = " + status);

                // The flag is set whatever the status, so write_characteristic also stops waiting
                // after a failed write; the status is only logged.
                characteristicWritten = true;
                log("count = " + characteristicWriteCount);
                log("value = " + bytes);
            }


            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                String uuid = characteristic.getUuid().toString();
                if (uuid.equals(CYCLING_POWER_CONTROL_POINT)) {
                    log("onCharacteristicChanged");
                    log("uuid = " + getUuid(characteristic));
                }
                // Every notification or indication is passed to broadcastUpdate; only control
                // point changes are logged here, and other data is logged only when its UUID is
                // unknown.
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        };
    }

    public boolean connect(final String address, final int id) {
        log("");
        log("connect");
        log("addr = " + address);
        log("id   = " + id);

        // These fields are set before the null check, so even a failed call updates connectAddress
        // and connect_id and resets the retry count.
        connectAddress = address;
        reconnect_count = 0;
        connect_id = id;

        if (address == null) {
            log("address = null");
            return false;
        }

        // Try to reconnect old BluetoothGatt
        if (bluetoothGatt != null && address.equals(deviceAddress)) {
            // Reuses the existing GATT through connect() when the same device was connected
            // before. The return value only says whether the request started; the outcome arrives
            // in onConnectionStateChange.
            log("existing connection");

            if (bluetoothGatt.connect()) {
                // connection successful
                return true;
            } else {
                return false;
            }
        }

        bluetoothDevice = null;
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address; that is
            // logged and treated as device not found.
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        } catch (Exception e) {
            log(e.toString());
        }
        if (bluetoothDevice == null) {
            log("Device not found.");
            return false;
        }

        log("new connection");

        // Create new BluetoothGatt
        bluetoothGatt = bluetoothDevice.connectGatt(this, autoConnect,
                bluetoothGattCallback, BluetoothDevice.TRANSPORT_LE);

        // connectGatt returns before the link is up; success or failure is reported later through
        // the callback.
        if (bluetoothGatt == null) {
            throw new RuntimeException("bluetoothGatt = null");
        }

        return true;
    }

    /**
     * Clearing connectAddress first marks the coming STATE_DISCONNECTED as requested, so the
     * callback broadcasts ACTION_DISCONNECTED and closes instead of reconnecting. Throws when
     * there is no GATT, e.g. after close.
     */
    public void disconnect() {
        log("");
        log("disconnect");

        // User is deliberately disconnecting
        connectAddress = "";

        if (bluetoothGatt == null) {
            throw new RuntimeException("bluetoothGatt = null");
        }
        bluetoothGatt.disconnect();
    }

    /**
     * Disconnects and releases the GATT at once, without waiting for a callback, and sets it to
     * null, which also stops a pending reconnect thread from opening a new connection.
     */
    public void close() {
        log("");
        log("close");

        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        bluetoothGatt = null;
    }

    /**
     * Writes value to the characteristic's configuration descriptor and retries until
     * onDescriptorWrite reports success, at most 10 attempts, pausing between them when thrd is
     * given; a missing descriptor is only logged.
     */
    void write_descriptor(MyThread thrd,
                          BluetoothGattCharacteristic charact,
                          byte[] value) {
        log ("WRITE DESCRIPTOR");

        BluetoothGattDescriptor descriptor = charact.getDescriptor(
                UUID.fromString (CLIENT_CHARACTERISTIC_CONFIGURATION));

        if (descriptor == null) {
            log ("ERROR: DESCRIPTOR == null");

            return;
        }

        descriptor.setValue (value);

        descriptorWritten = false;
        descriptorWriteCount = 0;
        // descriptorWriteCount++ < 10 lets attempts run while the count is 0 to 9, so at most ten
        // writes. A false return from writeDescriptor just moves on to the next attempt.
        while (!descriptorWritten && descriptorWriteCount++ < 10) {
            log("descriptor count = " +
                    descriptorWriteCount);
            if(!bluetoothGatt.writeDescriptor(descriptor)) {
                log("failed");
            }

            if (thrd != null) {
                thrd.sleep(250);
            }
        }
    }

    /**
     * Issues one write, retrying the request itself while writeCharacteristic returns false (up to
     * 11 calls), then polls up to 100 times for onCharacteristicWrite to set
     * characteristicWritten.
     */
    void write_characteristic(MyThread thrd, BluetoothGattCharacteristic charact) {
        log ("WRITE CHARACTERISTIC");

        int count = 0;
        while (!bluetoothGatt.writeCharacteristic (charact))  {
            count++;
            if (count > 10) {
                break;
            }

            log("FAILED " + count);

            if (thrd != null) {
                thrd.sleep (250);
            }
        }

        characteristicWritten = false;
        characteristicWriteCount = 0;
        // With thrd null there is no pause, so the 100 polls pass almost at once.
        while (!characteristicWritten&& characteristicWriteCount++ < 100) {
            log("charact count = " +
                    characteristicWriteCount);
            if (thrd != null) {
                thrd.sleep (250);
            }
        }
    }

    /**
     * Only starts the read; the value comes back through onCharacteristicRead as
     * ACTION_DATA_AVAILABLE. Nothing happens when there is no GATT or the characteristic lacks the
     * read property.
     */
    public void readCharacteristic(BluetoothGattCharacteristic charact) {
        log("");
        log("readCharacteristic");
        log("uuid = " + getUuid(charact));

        if (bluetoothGatt == null) {
            log("bluetoothGatt = null");
            return;
        }

        // check if the read operation is available
        boolean readable = ((charact.getProperties() & PROPERTY_READ) != 0);
        if (!readable) {
            log("NO READ PROPERTY");
            return;
        }

        bluetoothGatt.readCharacteristic(charact);
    }
    
    public void writeCharacteristic(
                    final BluetoothGattCharacteristic charact) {

        log("");
        log("writeCharacteristic");
        log("uuid = " + getUuid(charact));

        // WRITE_TYPE_DEFAULT requests a write with response, so onCharacteristicWrite follows the
        // peripheral's reply and write_characteristic has something to wait for.
        charact.setWriteType (BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        // The retries and waiting run on a new MyThread so the caller is not blocked; this method
        // returns before the write completes.
        MyThread thrd = new MyThread()  {
            public void run() {
                write_characteristic (this, charact);
            }
        };

        thrd.start();
    }

    /**
     * Turns on local delivery with setCharacteristicNotification, then writes the configuration
     * descriptor on a worker thread so the peripheral starts sending. Notification is chosen over
     * indication when both properties are set.
     */
    public void startNotification(
                    final BluetoothGattCharacteristic charact) {
        log("");
        log("startNotification");
        log("uuid = " + getUuid(charact));

        // check if notify or indicate is available
        final int prop = charact.getProperties();
        boolean notify = ((prop & PROPERTY_NOTIFY) != 0);
        boolean indicate = ((prop & PROPERTY_INDICATE) != 0);
        if (!notify && !indicate) {
            log("NO NOTIFY/INDICATE PROPERTY");
            return;
        }

        log("set Notification = true");
        boolean rslt = bluetoothGatt.setCharacteristicNotification(charact, true);
        log((rslt)?"OK":"FAILED");

        // 0x2902 org.bluetooth.descriptor.gatt.client_characteristic_configuration.xml
        MyThread thrd = new MyThread () {
            public void run() {
                if ((prop & PROPERTY_NOTIFY) != 0) {
                    log("ENABLE NOTIFICATION");
                    write_descriptor(this, charact, ENABLE_NOTIFICATION_VALUE);
                } else if ((prop & PROPERTY_INDICATE) != 0) {
                    log("ENABLE INDICATION");
                    write_descriptor(this, charact, ENABLE_INDICATION_VALUE);
                }
            }
        };

        thrd.start();
    }

    /**
     * Only turns off local delivery of changes; it does not check the properties, and it needs a
     * non-null GATT.
     */
    public void stopNotification(
                    BluetoothGattCharacteristic charact) {
        log("");
        log("stopNotification");
        log("uuid = " + getUuid(charact));

        log("set Notification = false");
        boolean rslt = bluetoothGatt.setCharacteristicNotification(charact, false);
        log((rslt)?"OK":"FAILED");
    }

    /**
     * Lists the services found by discovery; the result is meaningful only after
     * ACTION_SERVICES_DISCOVERED, and it needs a non-null GATT.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        return bluetoothGatt.getServices();
    }
}
