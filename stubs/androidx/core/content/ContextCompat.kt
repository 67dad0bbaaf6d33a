// Stand-in for androidx.core's ContextCompat (not served by the registries here): the colour
// lookup the app uses, on the platform's Context.getColor.
package androidx.core.content

import android.content.Context

object ContextCompat {
    @JvmStatic
    fun getColor(context: Context, id: Int): Int = context.getColor(id)

    fun getDrawable(context: Context, id: Int): android.graphics.drawable.Drawable? = context.getDrawable(id)
}
