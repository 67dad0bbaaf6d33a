/*
 * Converts between bundles and maps, tints menu drawables and maps toast lengths. A
 * map-to-bundle-to-map round trip gives back nested maps as bundles and other unlisted types as
 * strings.
 */
package utils

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.Toast
import cardui.ToastMessage

/**
 * Reads a bundle's values into a map.
 */
object BundleMaps {
    /**
     * Bundle.get is deprecated on newer Android, but it reads a value of any type.
     */
    @Suppress("DEPRECATION")
    fun toMap(bundle: Bundle): Map<String, Any?> = bundle.keySet().associateWith { bundle.get(it) }
}

/**
 * Puts a map's values into a bundle: strings, booleans, numbers and nested maps; anything else as
 * its text.
 */
object MapBundles {
    fun toBundle(map: Map<String, Any?>): Bundle {
        val bundle = Bundle()
        for ((key, value) in map) {
            when (value) {
                // A null value is stored as a null string, so its key still exists.
                null -> bundle.putString(key, null)
                is String -> bundle.putString(key, value)
                is Boolean -> bundle.putBoolean(key, value)
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Float -> bundle.putFloat(key, value)
                is Double -> bundle.putDouble(key, value)
                is Map<*, *> -> bundle.putBundle(key, toBundle(value.entries.associate { it.key.toString() to it.value }))
                else -> bundle.putString(key, value.toString())
            }
        }
        return bundle
    }
}

object MenuIcons {
    /**
     * The drawable [iconId] tinted with [color].
     */
    fun create(context: Context, iconId: Int, color: Int): Drawable {
        // mutate gives this drawable its own state, so the tint does not reach other drawables
        // from the same resource.
        val drawable = checkNotNull(context.getDrawable(iconId)).mutate()
        drawable.setTint(color)
        drawable.setTintMode(PorterDuff.Mode.SRC_IN)
        return drawable
    }
}

object ToastDurations {
    /**
     * Any value other than ToastMessage.LONG maps to the short length.
     */
    fun toAndroid(duration: Int): Int = if (duration == ToastMessage.LONG) Toast.LENGTH_LONG else Toast.LENGTH_SHORT
}
