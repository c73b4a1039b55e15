/*
 * Exposes a skin package's resources as a Resources subclass and routes each lookup by the top
 * byte of the resource id (id >> 24). Ids whose top byte is below 126 go to originResource. Higher
 * ids are read through the skin AssetManager passed to super. When applySkin is on, ids at 127 or
 * above are first translated by getId into the skin id with the same entry name and type. When
 * enableDynamicText is on, string and text lookups first consult the TextCache map and return its
 * value instead of the resource. Most getters fall back to the untranslated id in the skin table
 * when the routed call throws.
 */
package com.netease.ntunisdk.ngplugin.core;

import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;

import com.netease.ntunisdk.ngplugin.common.PluginLogger;
import com.netease.ntunisdk.ngplugin.dynamic.TextCache;
import com.netease.ntunisdk.ngplugin.utils.SkinUtils;

/**
 * Both toggles can change after construction, so every lookup reads them at call time.
 */
public class PluginResources extends Resources {
    /**
     * 皮肤包的包名packageName
     */
    private final String skinPackageName;
    /**
     * 应用原本的Resources（和插件的资源id不一样）
     */
    private final Resources originResource;
    /**
     * 是否启用皮肤
     */
    private boolean applySkin;
    /**
     * 是否启用动态文案
     */
    private boolean enableDynamicText;

    /**
     * super receives the skin AssetManager, so every super call reads the skin package;
     * originResource serves the other side of the routing.
     */
    public PluginResources(Resources originResource, AssetManager assets, DisplayMetrics metrics, Configuration config, String skinPackageName, boolean applySkin, boolean enableDynamicText) {
        super(assets, metrics, config);
        this.skinPackageName = skinPackageName;
        this.applySkin = applySkin;
        this.enableDynamicText = enableDynamicText;
        this.originResource = originResource;
    }

    /**
     * Read on every string and text lookup, so the TextCache is consulted or skipped from the next
     * call on.
     */
    public void setEnableDynamicText(boolean enableDynamicText) {
        this.enableDynamicText = enableDynamicText;
    }

    /**
     * Read only by getId. With false, no id is translated to a skin id.
     */
    public void setApplySkin(boolean applySkin) {
        this.applySkin = applySkin;
    }

    /**
     * defPackage is ignored, so every name lookup on this object resolves inside the skin package.
     * getId relies on this.
     */
    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        return super.getIdentifier(name, defType, skinPackageName);
    }

    /**
     * For ids at 126 and above with dynamic text on, the entry name is the cache key. For example,
     * id 0x7f0b0003 >> 24 = 127, so its name comes from originResource, while 126 takes it from
     * the skin table. A hit is returned after HTML conversion; otherwise the raw id is read from
     * the skin. On an exception the getId-translated id is tried, then the raw id again, and that
     * last exception propagates.
     */
    @Override
    public String getString(int id) throws NotFoundException {
        // The shift is arithmetic, so an id with the top bit set gives a negative pkgId and fails
        // every test against 126.
        int pkgId = id >> 24;
        try {
            if (pkgId >= 126 && enableDynamicText && originResource != null) {
                String key;
                if (pkgId >= 127) {
                    key = originResource.getResourceEntryName(id);
                } else {
                    key = getResourceEntryName(id);
                }
                // A key that is absent, or maps to null, falls through to the normal lookup.
                if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
                    String value = TextCache.getInstance().textHashMap.get(key);
                    if (value != null) {
                        PluginLogger.detail("getString key: " + key + " value: " + value);
                        return SkinUtils.getTextFromHtml(value);
                    }
                }
            }
            return super.getString(id);
        } catch (Exception e) {
            try {
                return super.getString(getId(id));
            } catch (Exception e1) {
                return super.getString(id);
            }
        }
    }

    /**
     * Same routing as getString(int). A cached value, after HTML conversion, is used as the format
     * string for args.
     */
    @Override
    public String getString(int id, Object... args) throws NotFoundException {
        int pkgId = id >> 24;
        try {
            if (pkgId >= 126 && enableDynamicText && originResource != null) {
                String key;
                if (pkgId >= 127) {
                    key = originResource.getResourceEntryName(id);
                } else {
                    key = getResourceEntryName(id);
                }
                if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
                    String value = TextCache.getInstance().textHashMap.get(key);
                    if (value != null) {
                        PluginLogger.detail("getString key: " + key + " value: " + value);
                        return String.format(SkinUtils.getTextFromHtml(value), args);
                    }
                }
            }
            return super.getString(id, args);
        } catch (Exception e) {
            try {
                return super.getString(getId(id), args);
            } catch (Exception e1) {
                return super.getString(id, args);
            }
        }

    }

    /**
     * Same routing as getString(int), but a cached value goes through SkinUtils.parseString. The
     * fallback retries only the translated id, and its exception propagates.
     */
    @Override
    public CharSequence getText(int id) throws NotFoundException {
        int pkgId = id >> 24;
        try {
            if (pkgId >= 126 && enableDynamicText && originResource != null) {
                String key;
                if (pkgId >= 127) {
                    key = originResource.getResourceEntryName(id);
                } else {
                    key = getResourceEntryName(id);
                }
                if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
                    String value = TextCache.getInstance().textHashMap.get(key);
                    if (value != null) {
                        PluginLogger.detail("getText key: " + key + " value: " + value);
                        return SkinUtils.parseString(value);
                    }
                }
            }
            return super.getText(id);
        } catch (Exception e) {
            return super.getText(getId(id));
        }
    }

    /**
     * Below 126 the app's value is returned. Otherwise the id is translated by getId and read from
     * the skin, and any exception falls back to the raw id in the skin table. getBoolean,
     * getInteger, getDimensionPixelOffset, getColor, getColorStateList, getAnimation and
     * getDimension follow the same pattern.
     */
    @Override
    public int getDimensionPixelSize(int id) throws NotFoundException {
        int pkgId = id >> 24;
        try {
            if (pkgId < 126) {
                return originResource.getDimensionPixelSize(id);
            } else {
                return super.getDimensionPixelSize(getId(id));
            }
        } catch (Exception e) {
            return super.getDimensionPixelSize(id);
        }
    }

    @Override
    public boolean getBoolean(int id) throws NotFoundException {
        int pkgId = id >> 24;
        try {
            if (pkgId < 126) {
                return originResource.getBoolean(id);
            } else {
                return super.getBoolean(getId(id));
            }
        } catch (Exception e) {
            return super.getBoolean(id);
        }
    }

    /**
     * App-range layouts come straight from originResource with no fallback. For skin-range ids, a
     * getId failure leaves resId at 0 and the raw id is inflated from the skin instead.
     */
    @Override
    public XmlResourceParser getLayout(int id) throws NotFoundException {
        int pkgId = id >> 24;
        if (pkgId < 126) {
            return originResource.getLayout(id);
        }
        int resId = 0;
        try {
            resId = getId(id);
        } catch (Exception e) {
            PluginLogger.detail("getLayout Exception: " + e.getMessage());
        }
        try {
            return resId != 0 ? super.getLayout(resId) : super.getLayout(id);
        } catch (Exception e) {
            return super.getLayout(id);
        }
    }

    /**
     * An app-range drawable that fails to load yields null after the trace is printed, rather than
     * throwing. A skin-range id that fails in the skin is retried in originResource with the
     * original id.
     */
    @Override
    public Drawable getDrawable(int id, Theme theme) throws NotFoundException {
        int pkgId = id >> 24;
        if (pkgId < 126) {
            try {
                return originResource.getDrawable(id, theme);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        try {
            return super.getDrawable(getId(id), theme);
        } catch (Exception e) {
            return originResource.getDrawable(id, theme);
        }
    }

    /**
     * Skin-range ids use the translated skin drawable. It falls back to originResource when that
     * drawable is null, and to the raw id in the skin when the lookup throws.
     */
    @Override
    public Drawable getDrawable(int id) throws NotFoundException {
        int pkgId = id >> 24;
        if (pkgId >= 126) {
            try {
                Drawable drawable = super.getDrawable(getId(id));
                return drawable != null ? drawable : originResource.getDrawable(id);
            } catch (Exception e) {
                return super.getDrawable(id);
            }
        }
        // Id 0 returns null here instead of being passed to originResource.
        if (id == 0) {
            return null;
        }
        return originResource.getDrawable(id);
    }

    @Override
    public int getInteger(int id) throws NotFoundException {
        int pkgId = id >> 24;
        try {
            if (pkgId < 126) {
                return originResource.getInteger(id);
            } else {
                return super.getInteger(getId(id));
            }
        } catch (Exception e) {
            return super.getInteger(id);
        }
    }

    @Override
    public int getDimensionPixelOffset(int id) throws NotFoundException {
        int pkgId = id >> 24;
        try {
            if (pkgId < 126) {
                return originResource.getDimensionPixelOffset(id);
            } else {
                return super.getDimensionPixelOffset(getId(id));
            }
        } catch (Exception e) {
            return super.getDimensionPixelOffset(id);
        }
    }

    @Override
    public int getColor(int id) throws NotFoundException {
        int pkgId = id >> 24;
        try {
            if (pkgId < 126) {
                return originResource.getColor(id);
            } else {
                return super.getColor(getId(id));
            }
        } catch (Exception e) {
            return super.getColor(id);
        }
    }

    @Override
    public int getColor(int id, Theme theme) {
        int pkgId = id >> 24;
        try {
            if (pkgId < 126) {
                // Resources.getColor(int, Theme) exists only from API 23, so older devices use the
                // call without a theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    return originResource.getColor(id, theme);
                } else {
                    return originResource.getColor(id);
                }
            } else {
                return super.getColor(getId(id), theme);
            }
        } catch (Exception e) {
            return super.getColor(id, theme);
        }
    }

    @Override
    public ColorStateList getColorStateList(int id, Theme theme) throws NotFoundException {
        int pkgId = id >> 24;
        try {
            if (pkgId < 126) {
                return originResource.getColorStateList(id, theme);
            } else {
                return super.getColorStateList(getId(id), theme);
            }
        } catch (Exception e) {
            return super.getColorStateList(id, theme);
        }
    }

    @Override
    public XmlResourceParser getAnimation(int id) throws NotFoundException {
        int pkgId = id >> 24;
        try {
            if (pkgId < 126) {
                return originResource.getAnimation(id);
            } else {
                return super.getAnimation(getId(id));
            }
        } catch (Exception e) {
            return super.getAnimation(id);
        }
    }

    @Override
    public float getDimension(int id) throws NotFoundException {
        int pkgId = id >> 24;
        try {
            if (pkgId < 126) {
                return originResource.getDimension(id);
            } else {
                return super.getDimension(getId(id));
            }
        } catch (Exception e) {
            return super.getDimension(id);
        }
    }

    @Override
    public ColorStateList getColorStateList(int id) throws NotFoundException {
        int pkgId = id >> 24;
        try {
            if (pkgId < 126) {
                return originResource.getColorStateList(id);
            } else {
                return super.getColorStateList(getId(id));
            }
        } catch (Exception e) {
            return super.getColorStateList(id);
        }
    }


    /**
     * Translates an app id into the skin's id for the same entry name and type while applySkin is
     * on. Ids below 127 pass through unchanged, and so does every id when applySkin is off. For
     * example, an app id named bg of type drawable becomes getIdentifier("bg", "drawable",
     * skinPackageName). A name the skin lacks yields 0, which getLayout checks for.
     */
    public int getId(int id) {
        if (applySkin) {
            int pkgId = id >> 24;
            if (pkgId < 127) {
                return id;
            }
            id = getIdentifier(id);
        }
        return id;
    }

    /**
     * Name and type both come from originResource, so only ids known to the app's table can be
     * translated; any other id throws.
     */
    private int getIdentifier(int id) {
        String name = originResource.getResourceEntryName(id);
        String defType = originResource.getResourceTypeName(id);
        return getIdentifier(name, defType, skinPackageName);
    }

    /**
     * 返回动态文案或原始资源中的字符串，失败时返回空字符串
     */
    public String getHandleString(int id) throws NotFoundException {
        // Ids below 126 return an empty string. With dynamic text on, a cache miss reads
        // originResource rather than the skin table, and a key mapped to null ends with the empty
        // string. Every exception is swallowed into that empty result.
        int pkgId = id >> 24;
        if (pkgId < 126) {
            return "";
        }
        try {
            if (enableDynamicText && originResource != null) {
                String key;
                if (pkgId >= 127) {
                    key = originResource.getResourceEntryName(id);
                } else {
                    key = getResourceEntryName(id);
                }
                if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
                    String value = TextCache.getInstance().textHashMap.get(key);
                    if (value != null) {
                        PluginLogger.detail("getString key: " + key + " value: " + value);
                        return SkinUtils.getTextFromHtml(value);
                    }
                } else {
                    return originResource.getString(id);
                }
            } else if (originResource != null) {
                return originResource.getString(id);
            }
        } catch (Exception ignored) {
        }

        return "";
    }

    /**
     * 返回格式化后的动态文案或原始资源中的字符串，失败时返回空字符串
     */
    public String getHandleString(int id, Object... formatArgs) throws NotFoundException {
        // Same rules as the single-argument version; a cached value is used as the format string
        // for formatArgs.
        int pkgId = id >> 24;
        if (pkgId < 126) {
            return "";
        }
        try {
            if (enableDynamicText && originResource != null) {
                String key;
                if (pkgId >= 127) {
                    key = originResource.getResourceEntryName(id);
                } else {
                    key = getResourceEntryName(id);
                }
                if (TextCache.getInstance().textHashMap != null && TextCache.getInstance().textHashMap.containsKey(key)) {
                    String value = TextCache.getInstance().textHashMap.get(key);
                    if (value != null) {
                        PluginLogger.detail("getString key: " + key + " value: " + value);
                        return String.format(SkinUtils.getTextFromHtml(value), formatArgs);
                    }
                } else {
                    return originResource.getString(id, formatArgs);
                }
            } else if (originResource != null) {
                return originResource.getString(id, formatArgs);
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Routes by the same threshold of 126 and turns any lookup failure into an empty name instead
     * of a NotFoundException.
     */
    @Override
    public String getResourceName(int resid) throws NotFoundException {
        int pkgId = resid >> 24;
        try {
            if (pkgId < 126) {
                return originResource.getResourceName(resid);
            } else {
                return super.getResourceName(resid);
            }
        } catch (Exception e) {
            return "";
        }
    }
}
