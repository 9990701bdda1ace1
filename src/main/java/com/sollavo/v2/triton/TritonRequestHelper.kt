/*
 * Looks up a station's stream servers over HTTP and parses the XML reply into a TritonStreamModel,
 * which later supplies the stream URL. sendRequest builds the lookup URL, enqueues an OkHttp GET
 * and walks the reply with a pull parser. Start tags create model parts, text fills fields chosen
 * by the last tag seen, and end tags push finished parts. isProcessing blocks overlapping lookups.
 * canMakeRequest is cleared once a non-empty reply arrives, and only repeatRequest sets it again,
 * after a delay that doubles up to 60 s. Every entry point returns early when client features mark
 * the lookup as unsupported.
 */
package com.sollavo.v2.triton

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Xml
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.utils.Logger
import com.sollavo.v2.common.PreferenceSettings
import java.io.IOException
import java.io.StringReader
import java.net.HttpURLConnection
import kotlin.random.Random
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * The private constructor means the only instance is the one built eagerly in the companion
 * object.
 */
class TritonRequestHelper private constructor() {

    /**
     * Set before enqueueing; each ending branch of the callback clears it, whether the lookup
     * succeeded or failed.
     */
    private var isProcessing = false
    private val tritonModel = TritonStreamModel(PreferenceSettings.getInstance())
    /**
     * Stays false after any non-empty reply, even one that later fails to parse, until
     * repeatRequest resets it.
     */
    private var canMakeRequest = true
    /**
     * Starts somewhere in [0, 6000) ms and is the wait used by repeatRequest, which doubles it
     * after each wait, capped at 60000.
     */
    private var randomDelay = Random.nextLong(0, 6000)
    /**
     * Read once in init and never changed afterwards.
     */
    private var isSupported = true
    /**
     * Holds the name last passed to sendRequest, even when that call was skipped; repeatRequest
     * reuses it.
     */
    var station: String = ""

    companion object Triton {
        private val instance = TritonRequestHelper()

        @JvmStatic
        fun getInstance(): TritonRequestHelper {
            return instance
        }

        @JvmStatic
        fun send(stationName: String) {
            getInstance().sendRequest(stationName)
        }

        /**
         * The default lookup URL, used only when the tritonUrl preference is null. It already has
         * a query string, so the mount is appended with '&'.
         */
        val BASE_URL = "https://playerservices.streamtheworld.com/api/livestream?version=1.9"
    }

    /**
     * Runs once when the single instance is built, so a model stored after an earlier successful
     * parse is loaded before any new lookup.
     */
    init {
        isSupported = SollavoDataStore.getInstance().clientFeatures.isTritonSupported
        tritonModel.restoreModel()
    }

    private fun sendRequest(stationName: String = "") {
        if (!isSupported) return
        this.station = stationName
        if (!isProcessing && canMakeRequest) {
            isProcessing = true
            // An empty tritonUrl is used as is, since only null falls back to BASE_URL. For
            // station "ABC" with no preference, the result is BASE_URL followed by "&mount=ABC".
            val stringUrl = "${PreferenceSettings.getInstance().tritonUrl ?: BASE_URL}&mount=$station"
            val client = OkHttpClient.Builder()
                .build()

            val request = Request.Builder()
               .url(stringUrl)
               .get()
               .build()

            // The callbacks run on an OkHttp background thread, not the caller's thread.
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    isProcessing = false
                    tritonModel.setSuccessData(false)
                    Logger.logD("TritonHelper: Response failed")
                }

                override fun onResponse(call: Call, response: Response) {
                    Logger.logD("TritonHelper: Success response")
                    // Only HTTP 200 is parsed; any other code counts as a failed lookup.
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        var tagName = ""
                        // A body that cannot be read counts as an empty one, a failed lookup
                        val content = try { response.body()?.string() ?: "" } catch (e: IOException) { "" }
                        if (!TextUtils.isEmpty(content)) {
                            canMakeRequest = false
                            val parser = Xml.newPullParser()
                            // With namespaces off, parser.name returns the tag name exactly as
                            // written in the document.
                            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
                            parser.setInput(StringReader(content))
                            var eventType = parser.eventType
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    // tagName carries over to the following TEXT events, so text
                                    // is routed by the most recently started or ended tag.
                                    tagName = parser.name
                                    Logger.logD("TritonRequestHelper: Start parsing tag with Name: $tagName")
                                    when (tagName) {
                                        "server" -> {
                                            tritonModel.createServer()
                                        }
                                        "port" -> {
                                            // A missing attribute yields "" from
                                            // getAttributeByName rather than null.
                                            val portType = getAttributeByName(parser, "type")
                                            tritonModel.createPortWithType(portType)
                                        }
                                        "audio" -> {
                                            val bitrateIndex = getAttributeByName(parser, "index")
                                            val samplerate = getAttributeByName(parser, "samplerate")
                                            val codec = getAttributeByName(parser, "codec")
                                            val bitrate = getAttributeByName(parser, "bitrate")
                                            val channels = getAttributeByName(parser, "channels")
                                            tritonModel.createAudio(
                                                bitrateIndex,
                                                samplerate,
                                                codec,
                                                bitrate,
                                                channels
                                            )
                                        }
                                        "transport" -> {
                                            val mountSuffix = getAttributeByName(parser, "mountSuffix")
                                            tritonModel.createTransportWithSuffix(mountSuffix)
                                        }
                                        "shoutcast-v1", "shoutcast-v2", "sse-sideband" -> {
                                            val mountSuffix = getAttributeByName(parser, "mountSuffix")
                                            val streamSuffix = getAttributeByName(parser, "streamSuffix")
                                            val metadataSuffix = getAttributeByName(parser, "metadataSuffix")
                                            // Only the exact lowercase string "true" enables the
                                            // entry; "TRUE" or a missing attribute gives false.
                                            val enabled = getAttributeByName(parser, "enabled").equals("true")
                                            tritonModel.pushMetadataWithName(
                                                tagName,
                                                mountSuffix,
                                                streamSuffix,
                                                metadataSuffix,
                                                enabled
                                            )
                                        }
                                        "mountpoint" -> {
                                            tritonModel.createMountPoint()
                                        }
                                        "media-format" -> {
                                            val container = getAttributeByName(parser, "container")
                                            val cuepoints = getAttributeByName(parser, "cuepoints")
                                            val trackScheme = getAttributeByName(parser, "trackScheme")
                                            tritonModel.createMediaFormat(
                                                container,
                                                cuepoints,
                                                trackScheme
                                            )
                                        }
                                        "status" -> {
                                            tritonModel.createStatus()
                                        }
                                    }
                                } else if (eventType == XmlPullParser.END_TAG) {
                                    tagName = parser.name
                                    Logger.logD("TritonRequestHelper: Stop parsing tag with Name: $tagName")
                                    when (tagName) {
                                        "server" -> {
                                            tritonModel.pushServer()
                                        }
                                        "port" -> {
                                            tritonModel.pushPort()
                                        }
                                        "transport" -> {
                                            tritonModel.pushTransport()
                                        }
                                        "mountpoint" -> {
                                            tritonModel.pushMountPoint()
                                        }
                                    }
                                } else if (eventType == XmlPullParser.TEXT) {
                                    val text = parser.text
                                    val value = text.trim()
                                    if (value.isNotEmpty()) {
                                        Logger.logD("TritonRequestHelper: Trying to get a value from tag: $tagName / value= $value")
                                        when (tagName) {
                                            "status-code" -> {
                                                // A status code the model rejects stops parsing at
                                                // once, marks the data as failed and skips
                                                // storeModel.
                                                if (!tritonModel.setStatusCode(value)) {
                                                    Logger.logD("TritonRequestHelper: Status code is not valid. Skip everything")
                                                    isProcessing = false
                                                    tritonModel.setSuccessData(false)
                                                    return
                                                }
                                            }
                                            "status-message" -> {
                                                tritonModel.setStatusMessage(value)
                                            }
                                            "timeout" -> {
                                                tritonModel.setTimeout(value)
                                            }
                                            "send-page-url" -> {
                                                tritonModel.setSendPageUrl(value)
                                            }
                                            "bitrate", "audio" -> {
                                                // Text inside either a bitrate or an audio element
                                                // is stored as the bitrate.
                                                tritonModel.setBitrate(value)
                                            }
                                            "format" -> {
                                                tritonModel.setFormat(value)
                                            }
                                            "ip" -> {
                                                tritonModel.setServerIP(value)
                                            }
                                            "port" -> {
                                                // Text in a port element goes to the port that
                                                // createPortWithType started for that tag.
                                                tritonModel.setPortData(value)
                                            }
                                            "mount" -> {
                                                tritonModel.setMount(value)
                                            }
                                            "authentication" -> {
                                                tritonModel.setAuthentication(value)
                                            }
                                            "transport" -> {
                                                tritonModel.setTransport(value)
                                            }
                                        }
                                    }
                                }
                                // Malformed or cut-off XML ends the lookup as failed, as an invalid status does
                                eventType = try { parser.next() } catch (e: XmlPullParserException) {
                                    isProcessing = false
                                    tritonModel.setSuccessData(false)
                                    return
                                }
                            }
                            // Reached only at END_DOCUMENT; the model is then saved so the next
                            // construction can restore it.
                            tritonModel.setSuccessData(true)
                            tritonModel.storeModel()
                            isProcessing = false
                            Logger.logD("TritonHelper: parse XML ended")
                        } else {
                            isProcessing = false
                            tritonModel.setSuccessData(false)
                        }
                    } else {
                        // Closed here because this branch never reads the body; the 200 branch
                        // releases it by reading it with string().
                        response.close()
                        isProcessing = false
                        tritonModel.setSuccessData(false)
                    }
                }
            })
        } else {
            Logger.logD("Triton request is already in progress")
        }
    }

    /**
     * Returns "" when the element has no attributes. An absent attribute also ends as "": the null
     * from getAttributeValue fails Kotlin's non-null return check, and that exception is caught.
     */
    private fun getAttributeByName(xmlParser: XmlPullParser, name: String): String {
        val count = xmlParser.attributeCount
        if (count > 0) {
            try {
                return xmlParser.getAttributeValue(null, name)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return ""
    }

    /**
     * Returns "" when unsupported; otherwise whatever stream the model has built.
     */
    fun getStream(): String {
        return if (isSupported) tritonModel.stream else ""
    }

    fun notifyStreamFailed() {
        if (!isSupported) return
        tritonModel.setStreamFailed()
    }

    /**
     * Waits the current randomDelay, then doubles it for next time. For example, a first wait of
     * 2500 ms is followed by waits of 5000, 10000, 20000, 40000 and then 60000 ms, since 80000
     * exceeds the cap. After the wait it clears the model, allows requests again and repeats the
     * lookup for the last station. A lookup still in flight keeps isProcessing set, so the
     * repeated call is skipped.
     */
    fun repeatRequest() {
        if (!isSupported) return
        Handler(Looper.getMainLooper()).postDelayed({
            randomDelay = if (randomDelay * 2 < 60000) {
                randomDelay * 2
            } else {
                60000
            }

            canMakeRequest = true
            tritonModel.clear()
            sendRequest(station)
        }, randomDelay)
    }
}
