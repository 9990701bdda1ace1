/*
 * Holds one section's layout settings (order, title, horizontal scrolling, tiles per row,
 * supported tile types and collection names), filled from a JSON object or a Parcel through the
 * base Section constructors. setJSONObject lets the base Section parse first and then reads this
 * class's own keys. compareTo orders sections by ascending order value, so a list of sections can
 * be sorted for display.
 */
package com.sollavo.core.models.section

import android.os.Parcel
import android.os.Parcelable
import com.sollavo.core.models.TileModel
import org.json.JSONObject

/**
 * Info about a Section.
 */
class SectionModel : Section, Comparable<SectionModel> {
    /**
     * The companion holds the JSON keys read in setJSONObject and also serves as the Parcelable
     * creator.
     */
    companion object CREATOR : Parcelable.Creator<SectionModel> {
        const val ORDER_KEY: String = "order"
        const val TITLE_KEY: String = "title"
        const val SCROLL_KEY: String = "scroll"
        const val ITEMS_PER_ROW_KEY: String = "items_per_row"
        const val TYPES_KEY: String = "types"
        const val COLLECTIONS_KEY: String = "lists"

        override fun createFromParcel(parcel: Parcel): SectionModel
            = SectionModel(parcel)

        override fun newArray(size: Int): Array<SectionModel?>
            = arrayOfNulls(size)
    }
    /**
     * Both are assigned only inside setJSONObject when the JSON is non-null; reading either before
     * that throws UninitializedPropertyAccessException.
     */
    lateinit var title: String
    lateinit var supportedCollections: ArrayList<String>

    // Set the Json for this class
    override fun setJSONObject(jsonObject: JSONObject?) {
        super.setJSONObject(jsonObject)

        jsonObject?.let {
            this.order = it.optInt(ORDER_KEY)
            this.title = it.optString(TITLE_KEY)
            this.scroll = it.optBoolean(SCROLL_KEY)
            this.itemsPerRaw = it.optInt(ITEMS_PER_ROW_KEY)
            // Types arrive as one comma-separated string; "a,b" gives two entries, each mapped by
            // TileModel.Type.typeForString. Parts are not trimmed, so "a, b" passes " b". An empty
            // string leaves supportedTypes unchanged.
            val typesString: String = it.optString(TYPES_KEY)
            if (typesString.length > 0) {
                val types: List<String> = typesString.split(",")
                this.supportedTypes = ArrayList<TileModel.Type>()
                types.forEach { typeName ->
                    this.supportedTypes.add(TileModel.Type.typeForString(typeName))
                }
            }
            // The list is reset before parsing, so JSON without "lists" yields an empty list
            // rather than keeping earlier entries.
            this.supportedCollections = ArrayList()
            val listsString: String = it.optString(COLLECTIONS_KEY)
            if (listsString.length > 0) {
                val lists: List<String> = listsString.split(",")
                if (lists.isNotEmpty()) {
                    lists.forEach { collection ->
                        supportedCollections.add(collection)
                    }
                }
            }
        }
    }

    constructor() : super()

    constructor(json: JSONObject) : super(json)

    constructor(parcel: Parcel) : super(parcel)

    // Is horizontal scroll available
    var scroll: Boolean = false

    // count tiles per row (if more tiles available, different rows will displayed)
    var itemsPerRaw: Int = 0

    // Sorting by "order"
    override fun compareTo(other: SectionModel): Int = this.order.compareTo(other.order)

}
