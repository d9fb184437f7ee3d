/*
 * Runs a game screen that switches among a main menu, an online page, a bundled offline page, a
 * how-to-play page shown in the offline web view and a network-failure screen, by toggling view
 * visibility in one layout. Each goTo method sets the inherited state field, shows one screen and
 * hides the rest, and setupUi reads that state back to rebuild the same screen after the layout is
 * inflated again. Two LechuWebView instances are created once and reattached to new placeholders
 * after configuration changes. Both register a LechuJsInterface as androidApp, so page scripts can
 * toggle ads and sound and return to the menu.
 */
package com.solmevo.diamondwebview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.solmevo.lechuza.LechuActivity;
import com.solmevo.lechuza.LechuCheckNetwork;
import com.solmevo.lechuza.LechuJsInterface;
import com.solmevo.lechuza.LechuState;
import com.solmevo.lechuza.LechuWebView;

public class GameActivity extends LechuActivity {
    private static final String TAG = "GameActivity";

    protected FrameLayout webViewPlaceholder;
    protected FrameLayout webViewPlaceholderOffline;
    LechuWebView webViewOnline;
    LechuWebView webViewOffline;

    Button creditsBtn;
    Button playOnlineBtn;
    Button checkInternetBtn;
    Button playOfflineBtn;
    Button continueBtn;
    Button howToPlayBtn;
    Button backBtnFromFailBtn;
    View checkInternetScreen;
    View mainMenuScreen;

    String entryUrlOnline;
    String entryUrlOffline;
    String entryHowToPlay;

    /**
     * Becomes true on the first offline session and is never reset in this class; while true the
     * main menu shows the continue button.
     */
    public boolean offlinePlayingMode = false;
    /**
     * Holds either game or how_to_play and tells which page the offline web view holds; only
     * onCreate and goToPlayOffline set it to game, and only howToPlayOfflineGame sets it to
     * how_to_play.
     */
    String offlinePage;
    /**
     * Guards the single extra setupWebViewOnline call made by the first goToPlayOnline.
     */
    boolean onlineInitialized = false;


    @Override
    public void onBackPressed() {
        // leave if on the main menu, return to it from the how-to-play page,
        // otherwise ask for confirmation to go back
        if ( mainMenuScreen.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        } else if ( offlinePage.equals("how_to_play")) {
            goToMainMenu();
        } else {
            // Yes runs goToMainMenu; No only dismisses the dialog and leaves the current screen as
            // it is.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.go_back)
                    .setMessage(R.string.confirm_go_back)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            goToMainMenu();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }

    /**
     * Called from onCreate and again after each configuration change, so it rebinds every view
     * field to the new layout but must not recreate the web views or their loaded pages.
     */
    protected void setupUi() {
        setContentView(R.layout.activity_game);

        webViewPlaceholder = findViewById(R.id.webViewPlaceholder);
        webViewPlaceholderOffline = findViewById(R.id.webViewPlaceholderOffline);

        checkInternetBtn = findViewById(R.id.internetFailBtn);
        creditsBtn = findViewById(R.id.aboutUs);
        playOnlineBtn = findViewById(R.id.playOnline);
        playOfflineBtn = findViewById(R.id.playOffline);
        continueBtn = findViewById(R.id.continueBtn);
        howToPlayBtn = findViewById(R.id.howToPlay);
        backBtnFromFailBtn = findViewById(R.id.backBtnFromFail);
        soundSwitch = findViewById(R.id.soundSwitch);
        checkInternetScreen = findViewById(R.id.internetFailScreen);
        mainMenuScreen = findViewById(R.id.main_menu);

        // Only the first call builds the web view; later calls reuse it, keeping its page and
        // scripts.
        if (webViewOnline == null) {
            webViewOnline = new LechuWebView(this);
            setupWebViewOnline();
        }

        // Clears the placeholder before attaching, since a View can have only one parent at a
        // time.
        webViewPlaceholder.removeAllViews();
        webViewPlaceholder.addView(webViewOnline);

        if (webViewOffline == null) {
            webViewOffline = new LechuWebView(this);
            setupWebViewOffline();
        }

        webViewPlaceholderOffline.removeAllViews();
        webViewPlaceholderOffline.addView(webViewOffline);
        addBannerIfNotExists();

        setupMainMenu();
        hideInternetFailScreen();

        // Restores the screen that matches the current state after the layout has been inflated
        // again. The online web view keeps its visibility, which tells its page from the failure
        // screen.
        if ( state == LechuState.PlayOnline ) {
            // Example: if goToPlayOnline found no network, the online view stayed invisible, so
            // the failure screen is shown again here; after a successful load the view is visible
            // and the failure screen stays hidden.
            checkInternetScreen.setVisibility(webViewOnline.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
            webViewOffline.setVisibility(View.INVISIBLE);
            mainMenuScreen.setVisibility(View.INVISIBLE);
            findViewById(R.id.loadingScreen).setVisibility(View.INVISIBLE);
            // showOnlineBanner is written by the JS bridge, so ads hidden during a modal or active
            // play stay hidden across the change.
            if ( showOnlineBanner ) {
                showAds();
            } else {
                hideAds();
            }
        } else if ( state == LechuState.PlayAlone ) {
            hideAds();
            checkInternetScreen.setVisibility(View.INVISIBLE);
            mainMenuScreen.setVisibility(View.INVISIBLE);
            webViewOnline.setVisibility(View.INVISIBLE);
            webViewOffline.setVisibility(View.VISIBLE);
            findViewById(R.id.loadingScreen).setVisibility(View.INVISIBLE);
        } else if ( state == LechuState.HowToPlay ){
            showAds();
            checkInternetScreen.setVisibility(View.INVISIBLE);
            mainMenuScreen.setVisibility(View.INVISIBLE);
            webViewOnline.setVisibility(View.INVISIBLE);
            webViewOffline.setVisibility(View.VISIBLE);
            findViewById(R.id.loadingScreen).setVisibility(View.INVISIBLE);
        } else {
            // MainMenu and any other state fall back to the menu.
            goToMainMenu();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, which setupUi calls, because window features have to be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setupUi();
        goToMainMenu();
        // Set after setupUi and goToMainMenu, which do not read it; onBackPressed and
        // goToPlayOffline call equals on it, so it must be non-null before any input arrives.
        offlinePage = "game";
    }

    /**
     * Reloads the offline entry page from the start; the continue button is hidden because the
     * previous offline page is replaced.
     */
    private void restartOfflineGame() {
        continueBtn.setVisibility(View.INVISIBLE);
        entryUrlOffline = getResources().getString(R.string.entryOffline);
        webViewOffline.loadUrlWithCustomClient(entryUrlOffline, this);
    }

    /**
     * Loads the tutorial into the offline web view and records it in offlinePage, so back returns
     * straight to the menu and a later continue reloads the game.
     */
    public void howToPlayOfflineGame() {
        continueBtn.setVisibility(View.INVISIBLE);
        entryHowToPlay = getResources().getString(R.string.entryHowToPlay);
        webViewOffline.loadUrlWithCustomClient(entryHowToPlay, this);
        offlinePage = "how_to_play";
        state = LechuState.HowToPlay;
    }

    /**
     * Exposes the bridge to page scripts as "androidApp".
     */
    private void setupWebViewOnline() {
         // Reads the URL again on every call, so the network checks use whatever getEntryUrlOnline
         // returns at that moment.
         entryUrlOnline = getEntryUrlOnline();
         webViewOnline.setProgressIndicators(
                 findViewById(R.id.loadingScreen), findViewById(R.id.pBLoading)
         );
        /* Inject this instance this way */
        webViewOnline.addJavascriptInterface(new LechuJsInterface(this), "androidApp");
        webViewOnline.loadUrlWithCustomClient(entryUrlOnline, this);
    }

    /**
     * Only sets the indicators and the bridge; the page is loaded later by restartOfflineGame or
     * howToPlayOfflineGame.
     */
    private void setupWebViewOffline() {
        webViewOffline.setProgressIndicators(
                findViewById(R.id.loadingScreen), findViewById(R.id.pBLoading)
        );

        /* Inject this instance this way */
        webViewOffline.addJavascriptInterface(new LechuJsInterface(this), "androidApp");
    }

    private void setupMainMenu() {
        playOnlineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPlayOnline();
            }
        });

        // Play offline always starts a fresh game, unlike continue, which keeps the current
        // offline page.
        playOfflineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAds();
                restartOfflineGame();
                goToPlayOffline();
            }
        });

        continueBtn.setVisibility(View.INVISIBLE);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToPlayOffline();
            }
        });

        howToPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToHowToPlay();
            }
        });

        creditsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAbout();
            }
        });

        // Flips the inherited sound flag; pages can read it through getAudioStatus on the bridge.
        soundSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                internalSound = !internalSound;
                changeSoundButton();
            }
        });
        checkInternetBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry checks the host of the online entry URL again; on success the page is
                // reloaded and made visible, which setupUi later reads as the online page being
                // shown.
                if ( !LechuCheckNetwork.isInternetAvailableForHost(GameActivity.this, entryUrlOnline) ){

                    showInternetFailScreen();

                } else {

                    hideInternetFailScreen();
                    webViewOnline.loadUrl(entryUrlOnline);
                    webViewOnline.setVisibility(View.VISIBLE);

                }
            }
        });

        backBtnFromFailBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMainMenu();
            }
        });
    }

    public void hideInternetFailScreen() {
        checkInternetScreen.setVisibility(View.GONE);
    }

    public void showInternetFailScreen() {
        checkInternetScreen.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the offline view without reloading, so continue resumes the page where it was; only a
     * tutorial left in the view forces restartOfflineGame.
     */
    protected void goToPlayOffline(){
        state = LechuState.PlayAlone;
        offlinePlayingMode = true;
        checkInternetScreen.setVisibility(View.INVISIBLE);
        webViewOnline.setVisibility(View.INVISIBLE);
        mainMenuScreen.setVisibility(View.INVISIBLE);
        webViewOffline.setVisibility(View.VISIBLE);
        if (offlinePage.equals("how_to_play") ) {
            restartOfflineGame();
        }
        offlinePage = "game";
        hideAds();
    }

    protected void goToPlayOnline() {
        // onlineInitialized is false on the first call in the activity's life, so
        // setupWebViewOnline runs once more after the run from setupUi, refreshing entryUrlOnline
        // and loading the page before the network check.
        if ( !onlineInitialized ) {
            setupWebViewOnline();
            onlineInitialized = true;
        }


        state = LechuState.PlayOnline;
        checkInternetScreen.setVisibility(View.INVISIBLE);
        webViewOffline.setVisibility(View.INVISIBLE);
        mainMenuScreen.setVisibility(View.INVISIBLE);

        // Without network the online view keeps its current visibility, invisible after
        // goToMainMenu, and the failure screen offers retry or back.
        if ( !LechuCheckNetwork.isInternetAvailableForHost(this, entryUrlOnline) ){

            showInternetFailScreen();

        } else {

            webViewOnline.loadUrl(entryUrlOnline);
            webViewOnline.setVisibility(View.VISIBLE);
            state = LechuState.PlayOnline;

        }
    }

    @Override
    protected void showAbout() {
        // Inflate the about message contents
        View messageView = getLayoutInflater().inflate(R.layout.about, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setView(messageView);
        final AlertDialog alert = builder.create();
        alert.show();

        // The back button inside the custom layout closes the dialog; without it only the dialog's
        // default dismissal is available.
        Button button = messageView != null ? messageView.findViewById(R.id.btnBackFromCredits) : null;
        if ( button != null ) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.cancel();
                }
            });
        }

    }

    protected void goToHowToPlay() {
        state = LechuState.HowToPlay;
        checkInternetScreen.setVisibility(View.INVISIBLE);
        webViewOnline.setVisibility(View.INVISIBLE);
        mainMenuScreen.setVisibility(View.INVISIBLE);
        webViewOffline.setVisibility(View.VISIBLE);
        howToPlayOfflineGame();
    }

    @Override
    public void goToMainMenu() {
        state = LechuState.MainMenu;
        // The script runs only when the online view is on screen, so the page is told to leave
        // before the view is hidden below.
        String cmd = "javascript:lxa.sendMsg({type: 'retirarse'});lxa.goToHome();";
        if ( webViewOnline != null && webViewOnline.isShown() ) webViewOnline.loadUrl(cmd);
        if ( offlinePlayingMode ) {
            continueBtn.setVisibility(View.VISIBLE);
        } else {
            continueBtn.setVisibility(View.INVISIBLE);
        }
        checkInternetScreen.setVisibility(View.INVISIBLE);
        webViewOnline.setVisibility(View.INVISIBLE);
        webViewOffline.setVisibility(View.INVISIBLE);
        mainMenuScreen.setVisibility(View.VISIBLE);
        showAds();
        // Refreshes the sound button from internalSound, which page scripts may have changed
        // through the bridge.
        changeSoundButton();
    }

    /**
     * Runs the existing web views through setupUi again without reloading them, so their pages
     * keep their state across the change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Detach the web views so they can be reattached to the new layout
        if ( webViewOnline != null ) {
            webViewPlaceholder.removeView(webViewOnline);
        }
        if ( webViewOffline != null ) {
            webViewPlaceholderOffline.removeView(webViewOffline);
        }
        super.onConfigurationChanged(newConfig);
        setupUi();
    }

    public String getEntryUrlOnline() {
        // isProduction comes from LechuActivity and picks between the production and debug-mode
        // entry URL resources.
        return isProduction() ? getResources().getString(R.string.entryUrlOnline) : getResources().getString(R.string.entryUrlOnlineDebugMode);
    }
}
