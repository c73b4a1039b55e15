package com.netease.ntunisdk.piclib.utils;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Helpers of permissions, languages, media URIs and sizes. */
public class OtherUtils {
    /**
     * Tags are compared exactly and case-sensitively, so "zh-TW" or "EN" are not accepted.
     */
    private static final List<String> LANGUAGES = Arrays.asList("zh-Hant", "zh-Hans", "en", "ja", "ko", "fr", "de",
            "es", "pt", "th", "ar", "id", "ru", "tr");

    public static boolean isPermissionsGranted(int[] grantResults) {
        // An empty result array counts as not granted.
        if (grantResults == null || grantResults.length == 0) {
            return false;
        }
        for (int r : grantResults) {
            if (r != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static Locale createLocale(String language) {
        return Locale.forLanguageTag(language);
    }

    public static String parseErrorByCode(int code) {
        switch (code) {
            // Codes not listed here give "unknown error".
            case 4:
                return "media not readable";
            case 5:
                return "file not found";
            case 6:
                return "saving to the album failed";
            case 8:
                return "no permission to write";
            default:
                return "unknown error";
        }
    }

    /**
     * Whether the app may do what these permissions guard on this API level: from API 29 the app
     * writes media without WRITE_EXTERNAL_STORAGE, and from API 33 READ_EXTERNAL_STORAGE guards
     * nothing (the system no longer grants it).
     */
    public static boolean checkPermission(Context context, String... permissions) {
        for (String p : permissions) {
            // && binds tighter than ||, so each permission is paired with its own API level. With
            // no permissions the result is true.
            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(p) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    || Manifest.permission.READ_EXTERNAL_STORAGE.equals(p) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                continue;
            }
            if (!granted(context, p)) {
                return false;
            }
        }
        return true;
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** A language the picker has texts for. */
    public static boolean checkLanguage(String language) {
        return !TextUtils.isEmpty(language) && LANGUAGES.contains(language);
    }

    /** A new, pending entry of the media store (Pictures or Movies, under folder) for a file to be written. */
    public static Uri createMediaUri(Context context, String name, ConstLegacy.MediaType type, boolean pending,
                                     String ext, String folder) {
        boolean video = type == ConstLegacy.MediaType.VIDEO;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // "jpg" becomes image/jpeg; other extensions are used as given, for example "png" gives
        // image/png. Videos are always video/mp4.
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/" + ("jpg".equals(ext) ? "jpeg" : ext));
        // For example "Pictures/folder/"; an empty folder gives "Pictures/".
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, (video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES)
                + (TextUtils.isEmpty(folder) ? "" : "/" + folder) + "/");
        values.put(MediaStore.MediaColumns.IS_PENDING, pending ? 1 : 0);
        // RELATIVE_PATH, IS_PENDING and VOLUME_EXTERNAL_PRIMARY exist from API 29.
        Uri table = video ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // A failed insert gives null, the same as insert returning null.
        try {
            return context.getContentResolver().insert(table, values);
        } catch (Exception e) {
            return null;
        }
    }

    /** The largest size images keep at a quality (1 to 3), as {width, height}, turned with the screen. */
    public static int[] getShowSize(Context context, int quality) {
        // Quality 1 or below (including 0 or negative) gives 1280, 2 gives 1920, and above 2 gives
        // 2560. The short side is 9/16: 720, 1080 or 1440.
        int longSide = quality <= 1 ? 1280 : quality == 2 ? 1920 : 2560;
        int shortSide = longSide * 9 / 16;
        // A square screen counts as portrait.
        boolean landscape = context.getResources().getDisplayMetrics().widthPixels
                > context.getResources().getDisplayMetrics().heightPixels;
        return landscape ? new int[]{longSide, shortSide} : new int[]{shortSide, longSide};
    }

    /** {name before the last separator, name after it} ("" after when there is none). */
    public static String[] getPreSufFix(String name, String separator) {
        // "a.b.jpg" with "." gives {"a.b", "jpg"}. A null name gives {"null", ""}.
        int i = name == null ? -1 : name.lastIndexOf(separator);
        return i < 0 ? new String[]{String.valueOf(name), ""} : new String[]{name.substring(0, i), name.substring(i + 1)};
    }
}
