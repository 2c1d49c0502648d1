// Stand-in for the host: Robolectric 4.18.1's WallpaperManager shadow names this API 36 class in
// its method signatures, which android-all 15 (SDK 35) lacks, so WallpaperManager can't load
// without it. Nothing calls it on SDK 35.
package android.app.wallpaper;

public final class WallpaperDescription {
}
