/*
 * Robolectric tests that drive GameActivity the way a user and its web pages would: by clicking
 * its buttons, sending back keys, rotating the device and calling the JavaScript interface object
 * directly. Results are read from view visibility and from Robolectric shadows, which record the
 * last URL loaded, the drawable resource used, the dialogs shown and the sounds played. setNetwork
 * swaps the active network that LechuCheckNetwork consults, so tests can force the offline path
 * without touching a real connection.
 */
package com.solmevo.diamondwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.solmevo.lechuza.LechuCheckNetwork;
import com.solmevo.lechuza.LechuJsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /** Starts the app the way the launcher does, from the manifest's MAIN/LAUNCHER entry. */
    private ActivityController<GameActivity> launch() {
        // Resolves the launcher intent from the manifest, so this fails if another activity
        // becomes the entry point; setup() then takes the activity through create, start and
        // resume until it is visible.
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(GameActivity.class, intent).setup();
    }

    private GameActivity open() {
        return launch().get();
    }

    private static String url(WebView view) {
        // This records any URL passed to loadUrl, including javascript: URLs, which is how the
        // back-key test checks the script that was sent.
        return shadowOf(view).getLastLoadedUrl();
    }

    private static LechuJsInterface page(WebView view) {
        // The object registered under "androidApp" is what the page's JavaScript calls; the tests
        // call its methods directly in place of the page.
        return (LechuJsInterface) shadowOf(view).getJavascriptInterface("androidApp");
    }

    private static int soundIcon(GameActivity a) {
        // The resource id the icon was created from, compared with R.drawable.sound_on or
        // sound_off.
        return shadowOf(a.soundSwitch.getDrawable()).getCreatedFromResId();
    }

    private static void pressBack(GameActivity a) {
        // Both halves of the key press are sent, so handlers that act on key-down or on key-up
        // both see it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Sets the active network; null is none. Returns the one it replaces. */
    private static NetworkInfo setNetwork(GameActivity a, NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo old = cm.getActiveNetworkInfo();
        // Only the shadow changes; null makes isInternetAvailableForHost return false before any
        // lookup.
        shadowOf(cm).setActiveNetworkInfo(info);
        return old;
    }

    private static void rotate(ActivityController<GameActivity> c) {
        boolean portrait = c.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Picks the orientation opposite to the current one; the leading "+" adds to the existing
        // qualifiers instead of replacing them.
        RuntimeEnvironment.setQualifiers(portrait ? "+land" : "+port");
        c.configurationChange();
    }

    @Test
    public void openingTheAppShowsTheMainMenu() {
        GameActivity a = open();
        // isShown is true only when the view and all its ancestors are visible, so it checks which
        // screen is actually on display.
        assertTrue(a.mainMenuScreen.isShown());
        assertFalse(a.webViewOnline.isShown());
        assertFalse(a.webViewOffline.isShown());
        assertFalse(a.checkInternetScreen.isShown());
        assertTrue(a.adView.isShown());
        // internalSound starts true, so the icon starts as sound_on.
        assertEquals(R.drawable.sound_on, soundIcon(a));
    }

    @Test
    public void playOnlineShowsTheProductionPage() {
        GameActivity a = open();
        a.playOnlineBtn.performClick();
        assertTrue(a.webViewOnline.isShown());
        assertFalse(a.mainMenuScreen.isShown());
        // Without FLAG_DEBUGGABLE, isProduction is true, so the production URL is expected.
        assertEquals(a.getString(R.string.entryUrlOnline), url(a.webViewOnline));
    }

    @Test
    public void debuggableBuildPlaysTheDebugPage() {
        // Set before the activity opens, so the Play Online click already sees a debuggable build.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        GameActivity a = open();
        a.playOnlineBtn.performClick();
        assertEquals(a.getString(R.string.entryUrlOnlineDebugMode), url(a.webViewOnline));
    }

    @Test
    public void unreachableHostShowsTheFailureScreenUntilRetryReachesIt() {
        GameActivity a = open();
        // connected, but the host has no address
        assertFalse(LechuCheckNetwork.isInternetAvailableForHost(a, "http://no-such-host.invalid/"));
        NetworkInfo connected = setNetwork(a, null);
        a.playOnlineBtn.performClick();
        assertTrue(a.checkInternetScreen.isShown());
        assertFalse(a.webViewOnline.isShown());
        a.backBtnFromFailBtn.performClick();
        assertTrue(a.mainMenuScreen.isShown());
        a.playOnlineBtn.performClick();
        a.checkInternetBtn.performClick();
        // Retrying while still offline leaves the failure screen up.
        assertTrue(a.checkInternetScreen.isShown());
        setNetwork(a, connected);
        a.checkInternetBtn.performClick();
        // Once the network is back, the same retry button leaves the failure screen and loads the
        // production page.
        assertFalse(a.checkInternetScreen.isShown());
        assertTrue(a.webViewOnline.isShown());
        assertEquals(a.getString(R.string.entryUrlOnline), url(a.webViewOnline));
    }

    @Test
    public void playOfflineShowsAFreshOfflinePageWithoutBanner() {
        GameActivity a = open();
        a.playOfflineBtn.performClick();
        assertTrue(a.webViewOffline.isShown());
        assertFalse(a.mainMenuScreen.isShown());
        assertFalse(a.adView.isShown());
        assertEquals(a.getString(R.string.entryOffline), url(a.webViewOffline));
    }

    @Test
    public void continueResumesTheOfflinePageUnlessHowToPlayReplacedIt() {
        GameActivity a = open();
        String entry = a.getString(R.string.entryOffline);
        a.playOfflineBtn.performClick();
        // Loading a fragment URL stands for the page moving on; Continue must keep it rather than
        // reload the entry page.
        a.webViewOffline.loadUrl(entry + "#turn2"); // the page moves on
        page(a.webViewOffline).goToMainMenu();
        assertTrue(a.continueBtn.isShown());
        a.continueBtn.performClick();
        assertTrue(a.webViewOffline.isShown());
        assertEquals(entry + "#turn2", url(a.webViewOffline));
        page(a.webViewOffline).goToMainMenu();
        // How to Play uses the same webViewOffline, so its page replaces the game and Continue has
        // to load the entry page again.
        a.howToPlayBtn.performClick();
        pressBack(a);
        a.continueBtn.performClick();
        assertEquals(entry, url(a.webViewOffline));
    }

    @Test
    public void howToPlayShowsItsPageAndBackReturnsToTheMenu() {
        GameActivity a = open();
        a.howToPlayBtn.performClick();
        assertTrue(a.webViewOffline.isShown());
        // How to Play keeps the banner, unlike offline play in the test above.
        assertTrue(a.adView.isShown());
        assertEquals(a.getString(R.string.entryHowToPlay), url(a.webViewOffline));
        pressBack(a);
        assertTrue(a.mainMenuScreen.isShown());
        assertFalse(a.webViewOffline.isShown());
    }

    @Test
    public void aboutShowsADialogThatItsBackButtonCloses() {
        GameActivity a = open();
        a.creditsBtn.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        // The button inside the dialog's own layout closes it, not a standard dialog button.
        shadowOf(dialog).getView().findViewById(R.id.btnBackFromCredits).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backKeyLeavesFromTheMenuAndAsksElsewhere() {
        GameActivity a = open();
        a.playOnlineBtn.performClick();
        pressBack(a);
        // During online play, Back does not leave; it asks through a dialog first.
        assertTrue(a.webViewOnline.isShown());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click before the assertions below check its effects.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.mainMenuScreen.isShown());
        // The exact script sent to the page on leaving; any change to the page's JavaScript calls
        // must update this string.
        assertEquals("javascript:lxa.sendMsg({type: 'retirarse'});lxa.goToHome();", url(a.webViewOnline));
        assertFalse(a.isFinishing());
        pressBack(a);
        // From the main menu, Back finishes the activity without asking.
        assertTrue(a.isFinishing());
    }

    @Test
    public void soundButtonFlipsSoundAndIcon() {
        GameActivity a = open();
        a.soundSwitch.performClick();
        assertFalse(a.internalSound);
        assertEquals(R.drawable.sound_off, soundIcon(a));
    }

    @Test
    public void pageModalAndPlayingStateHideTheBanner() {
        GameActivity a = open();
        LechuJsInterface page = page(a.webViewOnline);
        // The menu is on screen here, and a modal opened by the page does not hide the banner
        // while the menu shows.
        page.openModal(); // the menu keeps its banner
        assertTrue(a.adView.isShown());
        a.playOnlineBtn.performClick();
        page = page(a.webViewOnline);
        page.openModal();
        assertFalse(a.adView.isShown());
        page.closeModal();
        assertTrue(a.adView.isShown());
        // While the page reports a game in progress, the banner is hidden, and it returns when
        // play stops.
        page.setIsPlaying(true);
        assertFalse(a.adView.isShown());
        page.setIsPlaying(false);
        assertTrue(a.adView.isShown());
        // offline, the page can hide the banner but not bring it back
        page.goToMainMenu();
        // page still refers to the online view's interface object while the offline screen is
        // shown.
        a.playOfflineBtn.performClick();
        page.closeModal();
        page.setIsPlaying(false);
        assertFalse(a.adView.isShown());
    }

    @Test
    public void rotationKeepsPagesScreensAndControls() {
        ActivityController<GameActivity> c = launch();
        GameActivity a = c.get();
        a.playOnlineBtn.performClick();
        WebView online = a.webViewOnline;
        page(online).openModal();
        rotate(c);
        // Rotation keeps the same WebView object, so the loaded page and its modal state survive;
        // the banner stays hidden because of that modal.
        assertSame(online, a.webViewOnline);
        assertTrue(online.isShown());
        assertFalse(a.adView.isShown());
        page(online).goToMainMenu();
        rotate(c);
        assertTrue(a.mainMenuScreen.isShown());
        a.soundSwitch.performClick();
        assertEquals(R.drawable.sound_off, soundIcon(a));
        rotate(c);
        // The sound choice survives rotation and the icon is redrawn to match it.
        assertEquals(R.drawable.sound_off, soundIcon(a));
        setNetwork(a, null);
        a.playOnlineBtn.performClick();
        rotate(c);
        // The failure screen survives rotation, and its back button still works afterwards.
        assertTrue(a.checkInternetScreen.isShown());
        a.backBtnFromFailBtn.performClick();
        assertTrue(a.mainMenuScreen.isShown());
    }

    @Test
    public void pageSetsAndReadsTheAudioStatus() {
        GameActivity a = open();
        LechuJsInterface page = page(a.webViewOnline);
        page.setAudioStatus(false);
        assertFalse(page.getAudioStatus());
        // Audio status set by the page also flips the icon, the same as tapping the button.
        assertEquals(R.drawable.sound_off, soundIcon(a));
    }

    @Test
    public void pageReturnsToTheMainMenu() {
        GameActivity a = open();
        a.playOfflineBtn.performClick();
        page(a.webViewOffline).goToMainMenu();
        assertTrue(a.mainMenuScreen.isShown());
    }

    @Test
    public void pagePlaysBundledSoundsAtMusicVolume() {
        GameActivity a = open();
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Sets the music stream to 7; with a maximum of 15, for example, both channels would play
        // at 7/15, about 0.467.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        LechuJsInterface page = page(a.webViewOffline);
        page.preloadSound("click");
        page.playSound("click");
        // An unknown name plays nothing, which is why exactly one playback is expected.
        page.playSound("missing");
        // Reads private fields by name, so renaming soundPool in LechuJsInterface, or
        // Robolectric's own playedSounds field, breaks this test.
        SoundPool pool = ReflectionHelpers.getField(page, "soundPool");
        List<ShadowSoundPool.Playback> played = ReflectionHelpers.getField(shadowOf(pool), "playedSounds");
        assertEquals(1, played.size());
        float expected = 7f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(expected, played.get(0).leftVolume, 0.001f);
        assertEquals(expected, played.get(0).rightVolume, 0.001f);
    }
}
