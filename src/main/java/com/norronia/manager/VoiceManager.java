/*
 * Checks and requests microphone and storage permissions for Unity's current activity. A request
 * uses code VOICE_GET, whose result reaches the activity's permission callback, where isVoice
 * identifies it.
 */
package com.norronia.manager;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import com.norronia.utils.PermissionUtil;
import com.unity3d.player.UnityPlayer;

public class VoiceManager {
    private static VoiceManager _instance;
    public static final int VOICE_GET = 125;
    public VoiceManager() {
        _instance = this;
    }

    public static VoiceManager GetInstance() {
        if (_instance == null) {
            _instance = new VoiceManager();
        }
        return _instance;
    }

    /**
     * Returns true only when both permissions are already held; otherwise it starts the request
     * and returns false at once, before the user answers.
     */
    public boolean GetVoicePermissions(){
        String[] permissions = {Manifest.permission.RECORD_AUDIO,Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionUtil.CheckPermisson(permissions, UnityPlayer.currentActivity))
        {
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, permissions, VOICE_GET);
            return false;
        }
        return true;
    }

    /**
     * True only for VOICE_GET (125), a code distinct from the codes PhotoManager uses.
     */
    public boolean isVoice(int requestCode){
        if(requestCode == VOICE_GET){
            return true;
        }
        return false;
    }
}
