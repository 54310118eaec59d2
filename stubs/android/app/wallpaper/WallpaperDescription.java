package android.app.wallpaper;

/**
 * Stand-in for the Android 16 class that Robolectric's wallpaper shadow names. Without it,
 * getSystemService(WALLPAPER_SERVICE) fails on the sdk 35 host.
 */
public final class WallpaperDescription {
}
