// Stand-in for androidx.appcompat's Toolbar (not served by the registries here), on the
// framework's Toolbar.
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet

open class Toolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    android.widget.Toolbar(context, attrs)
