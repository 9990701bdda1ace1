/*
 * Loads key/value strings from a raw XML resource into a map when the object is built. Keys
 * starting with "::" are resolved against that map, and other keys are returned unchanged. The
 * parser takes each key from a start tag's first attribute value and stores the next non-blank
 * text under it. A non-null context is required, because construction dereferences it.
 */
package com.bralevio.rc.games.utils

import android.content.Context
import android.util.Xml
import com.bralevio.rc.games.R
import java.io.InputStream
import java.io.InputStreamReader
import org.xmlpull.v1.XmlPullParser

open class GameLocalization (private val context: Context?) : LocalizationString {

    private var defaultStrings: MutableMap<String, String>  = HashMap()

    init {
        parseGameStrings()
    }

    private fun parseGameStrings() {
        // The file is parsed only while the map is empty. use closes the stream afterwards.
        if (defaultStrings.isNullOrEmpty()) {
            val appContext = context?.applicationContext
            val stream = appContext!!.resources.openRawResource(R.raw.game_localization)
            stream.use { parseStrings(it) }
        }
    }

    private fun parseStrings(xmlStream: InputStream) {
        var tag = ""
        var parser = Xml.newPullParser() // Get pull parser
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(InputStreamReader(xmlStream)) // set input xml
        var eventType = parser.eventType
        Logger.logD("GameLocalization: Start parsing Game resources")

        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    val attrNumber = parser.attributeCount
                    if (attrNumber > 0) {
                        tag = parser.getAttributeValue(0)
                    }
                }

                XmlPullParser.END_TAG -> {
                    // After an end tag the key becomes the element name, so any non-blank text
                    // that follows would be stored under that name.
                    tag = parser.name
                    Logger.logD("TritonRequestHelper: Stop parsing tag with Name: $tag")
                }

                XmlPullParser.TEXT -> {
                    val text = parser.text.trim()
                    if (text.isNotEmpty()) {
                        Logger.logD("TritonRequestHelper: Trying to get a value from tag: $tag / value= $text")
                        // A repeated key overwrites the earlier value.
                        defaultStrings[tag] = text
                    }
                }
            }
            eventType = parser.next()
        }
    }

    override fun getLocalizedString(stringId: Int): String {
        // The resource text goes through the same lookup, so a resource whose text is "::name" is
        // redirected to the bundled string for name.
        return getLocalizedString(context?.getString(stringId))
    }

    // Keys prefixed with "::" are looked up in the bundled game strings; others are returned as-is
    override fun getLocalizedString(key: String?): String {
        return if(key.isNullOrEmpty() || !key.startsWith("::"))
            key!!
        else
            defaultStrings[key.substring(2)] ?: key
    }

    /**
     * This always reports a left-to-right locale.
     */
    override fun isRtlLocale(): Boolean = false

    companion object {
        const val TAG = "GameLocalization"
    }
}
