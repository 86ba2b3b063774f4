/*
 * Stand-in for the ANT+ radio and the ANT+ Android plug-in library (com.dsi.ant.plugins.antplus) behind
 * com.cyratia.share1.ant.Ant: an ANT radio (chip or USB stick) with its services is a device, and the plug-in
 * library is served by no registry. The stand-in radio finds the sensors a try or test puts in range
 * (Ant.sensors, entries "ant_hrate 4711"), connects to and disconnects from them, and reports through
 * handleDeviceMessage with the plug-in's result and state names (scanning, device, connected TRACKING,
 * state SEARCHING, disconnected CLOSED, stopped USER_CANCELLED). Readings come in through the handle*Event
 * callbacks, as the plug-in delivers them. Messages are posted to the main looper, never sent from the
 * constructor.
 */
package com.cyratia.share1.ant;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Vector;

public class Ant {
    // sensors in range of the stand-in radio: "<device> <device number>"
    public static final Vector<String> sensors = new Vector<String>();

    Handler handler = new Handler(Looper.getMainLooper());
    Vector<String> connected = new Vector<String>();

    public Ant(Context context) {
    }

    // callbacks
    public void handleDeviceMessage(String device, int deviceNumber, String msg, String param) {}
    public void handleHeartRateEvent(int isEstimatedTimestamp, long measurementTime, int hr, long computedHeartBeatCounter) {}
    public void handleRRIntervalEvent(int isEstimatedTimestamp, long measurementTime, float rr) {}
    public void handlePowerEvent(int isEstimatedTimestamp, long measurementTime, float power) {}
    public void handlePowerTorqueEvent(int isEstimatedTimestamp, long measurementTime, float torque) {}
    public void handlePowerWheelSpeedEvent(int isEstimatedTimestamp, long measurementTime, float speed) {}
    public void handlePowerWheelDistanceEvent(int isEstimatedTimestamp, long measurementTime, float distance) {}
    public void handlePowerCadenceEvent(int isEstimatedTimestamp, long measurementTime, float cadence) {}
    public void handleCadenceEvent(int isEstimatedTimestamp, long measurementTime, float rpm) {}
    public void handleTempEvent(int isEstimatedTimestamp, long measurementTime, float temperature) {}
    public void writeLog(String msg) {}

    void message(final String device, final int number, final String msg, final String param) {
        handler.post(new Runnable() {
            public void run() {
                writeLog(device + " " + number + " " + msg + " " + param);
                handleDeviceMessage(device, number, msg, param);
            }
        });
    }

    String[] devices(String which) {
        if (which.equals("all")) return new String[] { "ant_hrate", "ant_power", "ant_cadence", "ant_temperature" };
        return new String[] { "ant_" + which };
    }

    public void startScanning(String which) {
        for (String device : devices(which)) {
            message(device, 0, "scanning", "");
            for (String s : sensors)
                if (s.startsWith(device + " ")) message(device, Integer.parseInt(s.split(" ")[1]), "device", "");
        }
    }

    // stops the search and releases the sensors of that kind
    public void stopScanning(String which) {
        for (String device : devices(which)) {
            for (String s : new Vector<String>(connected))
                if (s.startsWith(device + " ")) disconnect(device, s.split(" ")[1]);
            message(device, 0, "stopped", "USER_CANCELLED");
        }
    }

    public void stopHeartRateScanning() { stopScanning("hrate"); }
    public void stopPowerScanning() { stopScanning("power"); }
    public void stopCadenceScanning() { stopScanning("cadence"); }

    void connect(String device, String number) {
        String s = device + " " + number;
        if (!sensors.contains(s)) {
            message(device, Integer.parseInt(number), "state", "SEARCHING");
            return;
        }
        if (!connected.contains(s)) connected.add(s);
        message(device, Integer.parseInt(number), "connected", "TRACKING");
    }

    void disconnect(String device, String number) {
        if (connected.remove(device + " " + number)) message(device, Integer.parseInt(number), "disconnected", "CLOSED");
    }

    public void connectToHeartRateDevice(String number) { connect("ant_hrate", number); }
    public void connectToPowerDevice(String number) { connect("ant_power", number); }
    public void connectToCadenceDevice(String number) { connect("ant_cadence", number); }
    public void connectToTempDevice(String number) { connect("ant_temperature", number); }
    public void disconnectHeartRateDevice(String number) { disconnect("ant_hrate", number); }
    public void disconnectPowerDevice(String number) { disconnect("ant_power", number); }
    public void disconnectCadenceDevice(String number) { disconnect("ant_cadence", number); }
    public void disconnectTempDevice(String number) { disconnect("ant_temperature", number); }

    public void updateStatus() {
        for (String s : connected) message(s.split(" ")[0], Integer.parseInt(s.split(" ")[1]), "state", "TRACKING");
    }

    // the wheel distance is counted by the power meter; the stand-in's readings come through the callbacks
    public void resetWheelDistance() {
    }

    public void pwrManualCalibration() {
        for (String s : connected)
            if (s.startsWith("ant_power ")) message("ant_power", Integer.parseInt(s.split(" ")[1]), "calibration", "SUCCESS");
    }

    public void pwrSetAutoZero(boolean on) {
        for (String s : connected)
            if (s.startsWith("ant_power ")) message("ant_power", Integer.parseInt(s.split(" ")[1]), on ? "auto_zero_on" : "auto_zero_off", "SUCCESS");
    }
}
