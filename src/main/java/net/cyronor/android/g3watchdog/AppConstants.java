/*
 * Holds build-wide values read elsewhere: the build variant, a dev-build flag derived from it, a
 * default AppVariant pairing that variant with empty text, and the supported locale codes. Static
 * fields initialize top to bottom, so buildType must stay declared first.
 */
package net.cyronor.android.g3watchdog;

import net.cyronor.android.g3watchdog.util.AppVariant;
import net.cyronor.android.g3watchdog.util.AppVariant.Variant;

/**
 * Every field is static and non-final; isDevBuild is computed once, so reassigning buildType later
 * leaves it unchanged.
 */
public final class AppConstants
{
    /** App build type. */
    public static Variant buildType = Variant.valueOf("DEV");
    
    /** True for a development build. */
    public static boolean isDevBuild = (buildType == Variant.DEV);
    
    /** Empty text, used by defaultAppInfo below. */
    public static String emptyText = "";

    /** Default AppInfo. */
    public static AppVariant defaultAppInfo =
        new AppVariant(
            buildType,
            emptyText);
    
    /** List of supported locales. */
    public static String[] supportedLocales = {
        "bg",
        "ca",
        "cs",
        "da",
        "de",
        "el-GR",
        "en",
        "es",
        "fr",
        "he",
        "hi",
        "hr",
        "hu",
        "in",
        "it",
        "iw",
        "ja",
        "ko",
        "lt",
        "lv",
        "mr",
        "nb",
        "nl",
        "pl", 
        "pt-BR",
        "pt-PT",
        "ro",
        "ru",
        "si-LK",
        "sk",
        "sl",
        "sr",
        "sv",
        "tr",
        "uk",
        "zh-CN",
        "zh-TW"
    };
}
