/*
 * Plain enum of four screens; LechuActivity.state starts at MainMenu.
 */
package com.solmevo.lechuza;

/**
 * The screen that a LechuActivity shows.
 */
public enum LechuState {
    MainMenu,
    PlayOnline,
    PlayAlone,
    HowToPlay
}
