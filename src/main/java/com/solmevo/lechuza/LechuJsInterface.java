/*
 * Bridges page scripts to the hosting LechuActivity: scripts report modals, play status and sound
 * settings, return to the main menu and play short sounds from the app assets. Calls arrive off
 * the UI thread, so each method that touches views or activity state posts a Runnable through
 * runOnUiThread, while getAudioStatus reads the flag directly. Ads and showOnlineBanner change
 * only in the PlayOnline or PlayAlone states, and are restored only in PlayOnline. Sounds go into
 * one SoundPool on first use and are cached by name.
 */
package com.solmevo.lechuza;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.util.HashMap;

public class LechuJsInterface {

    public LechuActivity mContext;
    SoundPool soundPool;
    HashMap<String, Integer> soundPoolMap;
    AudioManager  audioManager;

    /** Instantiate the interface and set the context */
    public LechuJsInterface(LechuActivity c) {
        mContext = c;
        // At most 4 streams play at once, on the music stream, so the system music volume governs
        // these sounds.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundPoolMap = new HashMap<String, Integer>();
        audioManager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
    }

    @JavascriptInterface
    public void openModal() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Hiding applies in both play states, though setupUi reads showOnlineBanner back
                // only for PlayOnline.
                if ( mContext.state == LechuState.PlayOnline || mContext.state == LechuState.PlayAlone ) {
                    mContext.hideAds();
                    mContext.showOnlineBanner = false;
                }
            }
        });
    }

    @JavascriptInterface
    public void closeModal() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only online play shows ads again, so an offline game stays ad-free after a modal
                // closes.
                if ( mContext.state == LechuState.PlayOnline ) {
                    mContext.showAds();
                    mContext.showOnlineBanner = true;
                }
            }
        });
    }

    @JavascriptInterface
    public void setIsPlaying(final boolean val) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // false means play stopped and acts like closeModal; true acts like openModal.
                if ( !val ) {
                    if ( mContext.state == LechuState.PlayOnline ) {
                        mContext.showAds();
                        mContext.showOnlineBanner = true;
                    }
                } else {
                    if ( mContext.state == LechuState.PlayOnline || mContext.state == LechuState.PlayAlone ) {
                        mContext.hideAds();
                        mContext.showOnlineBanner = false;
                    }

                }
            }
        });
    }

    @JavascriptInterface
    public void setAudioStatus(final boolean val) {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContext.internalSound = val;
                mContext.changeSoundButton();
            }
        });
    }

    @JavascriptInterface
    public boolean getAudioStatus() {
        // Read on the bridge thread without posting, returning the flag as last written.
        return mContext.internalSound;
    }

    @JavascriptInterface
    public void goToMainMenu() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContext.goToMainMenu();
            }
        });
    }

    /**
     * Not annotated, so scripts cannot call it, and name must already be in soundPoolMap. Volume
     * is the current music level over its maximum, e.g. 6 of 15 gives 0.4 on both channels.
     */
    public void playLoadedSound(String name) {

        float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        float leftVolume = curVolume/maxVolume;
        float rightVolume = curVolume/maxVolume;

        int priority = 1;
        int no_loop = 0;
        float normal_playback_rate = 1f;

        soundPool.play(soundPoolMap.get(name), leftVolume, rightVolume, priority, no_loop, normal_playback_rate);
    }

    @JavascriptInterface
    public int preloadSound(String name) {
        // Returns the new id only on the first successful load; a name already cached, or a failed
        // open, gives 0.
        int soundId = 0;

        if (!soundPoolMap.containsKey(name)) {
            try {
                // Sounds come from assets/snd/<name>.ogg; an IOException leaves the map unchanged,
                // so the load is tried again on each later call.
                AssetFileDescriptor afd = mContext.getAssets().openFd("snd/" + name + ".ogg");
                soundId = soundPool.load(afd, 1);
                soundPoolMap.put(name, soundId);
                // SoundPool keeps its own copy of the descriptor, so this one can be closed.
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return soundId;
    }

    @JavascriptInterface
    public void playSound(String name) {
        // Loads unknown names on demand; the second check skips playing when that load failed.
        if (!soundPoolMap.containsKey(name))
            preloadSound(name);
        if (soundPoolMap.containsKey(name))
            playLoadedSound(name);
    }

}
