/*
 * Shared base for the game's activities: it keeps the current screen, the sound flag and one ad
 * banner that outlives layout rebuilds by being moved from the old layout into the new one.
 * Subclasses must set their content view before addBannerIfNotExists runs, and must create the
 * banner before they call showAds or hideAds.
 */
package com.solmevo.lechuza;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import ads.AdBanner;

/**
 * Base of the game activities: holds the current screen, the sound state and the ad banner. It sets
 * no content itself, so that subclasses can request window features before their own layout.
 */
public class LechuActivity extends Activity {

    /**
     * Starts at MainMenu, the screen shown at launch.
     */
    public LechuState state = LechuState.MainMenu;
    /**
     * True at launch, so the first changeSoundButton picks sound_on; soundSwitch must be assigned
     * before that call.
     */
    public boolean internalSound = true;
    public boolean showOnlineBanner = true;
    public ImageButton soundSwitch;

    public AdBanner adView;

    public void goToMainMenu() {
    }

    protected void showAbout() {
    }

    public void showAds() {
        adView.setVisibility(View.VISIBLE);
    }

    public void hideAds() {
        adView.setVisibility(View.GONE);
    }

    /**
     * Puts the banner at the bottom of the current layout. The banner is created once and moved
     * into each new layout, since setupUi inflates a new one on every configuration change.
     */
    protected void addBannerIfNotExists() {
        // The first child of the content frame is the root of the layout given to setContentView,
        // so that call must come first; the Gravity.BOTTOM in the params below takes effect when
        // this root is a FrameLayout.
        ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        if ( adView == null ) {
            adView = new AdBanner(this);
        } else if ( adView.getParent() == root ) {
            return;
        } else if ( adView.getParent() != null ) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        root.addView(adView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void changeSoundButton() {
        soundSwitch.setImageResource(internalSound ? R.drawable.sound_on : R.drawable.sound_off);
    }

    /** True unless the app was built debuggable. */
    public boolean isProduction() {
        // A build without the debuggable bit gives true; the tests set FLAG_DEBUGGABLE to get
        // false.
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }
}
