package com.valsania.Lamborghini.ads;

import android.app.Activity;

/**
 * Stand-in for the ad-showing base of the set-wallpaper screen. The ad service is not part of
 * this project, so this is a plain Activity with nothing of its own.
 */
public class AdsActivitySetWP extends Activity {
}
