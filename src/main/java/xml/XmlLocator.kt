package xml

import org.xmlpull.v1.XmlPullParser

/**
 * Where an XML document is; each [openParser] reads it from the start.
 */
interface XmlLocator {
    fun openParser(): XmlPullParser
}
