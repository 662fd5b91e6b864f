/*
 * Streams battery temperature to Unity while started. StartGetTemperature registers a receiver for
 * battery-change broadcasts on the given activity, and each broadcast sends its temperature extra
 * as a string to the "TemperatureBroadcast" method of GAME_OBJECT_NAME. StopGetTemperature
 * unregisters the receiver from the last activity that was stored.
 */
package com.norronia.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;

public class SensorTemperatureManager {
    private static SensorTemperatureManager _instance;
    public static String GAME_OBJECT_NAME = "Temperature";
    private static Activity mactivity;

    /**
     * The constructor writes _instance, so calling new directly replaces the instance that
     * GetInstance returns.
     */
    public SensorTemperatureManager() {
        _instance = this;
    }


    public static SensorTemperatureManager GetInstance() {
        if (_instance == null) {
            _instance = new SensorTemperatureManager();
        }
        return _instance;
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // BatteryManager reports temperature in tenths of a degree Celsius, so 315 means
                // 31.5 °C; -1 is sent when the extra is absent.
                int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

                UnityPlayer.UnitySendMessage(GAME_OBJECT_NAME, "TemperatureBroadcast", "" + temperature);
            }
        }
    };



    public void StartGetTemperature(Activity activity) {
        if (activity == null) {
            return;
        }
        mactivity = activity;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current value
        // at once, and updates follow as the battery state changes.
        mactivity.registerReceiver(mBroadcastReceiver, intentFilter);
    }

    public void StopGetTemperature() {
        if(mactivity != null){
            // Unregisters from the activity saved by StartGetTemperature; a null activity is
            // ignored.
            mactivity.unregisterReceiver(mBroadcastReceiver);
        }
    }



}
