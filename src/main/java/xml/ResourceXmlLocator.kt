package xml

import android.content.Context
import org.xmlpull.v1.XmlPullParser

/**
 * An XML resource (res/xml) of the context's package.
 */
class ResourceXmlLocator(private val context: Context, private val resId: Int) : XmlLocator {
    override fun openParser(): XmlPullParser = context.resources.getXml(resId)
}
