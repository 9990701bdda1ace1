/*
 * Turns one section's list of tiles into RecyclerView cards sized as columns of a row. On each
 * bind, calculateWidth resizes the card from the screen width and the section's items-per-row.
 * TileViewHolder then fills the card in one of two ways: a WebView loading the tile's source URL,
 * or a title, subtitle, social icon and Fresco image. isTileHasMargins is read once when the
 * adapter is built and selects the layout, text rules, corner radius and image scale type. Clicks
 * and long clicks pass the tile and its adapter position to the supplied listener.
 */
package com.sollavo.v2.adapter.home

import android.content.Context
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.TileModel
import com.sollavo.core.models.section.SectionModel
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.view.TwitterTextView
import com.bralevio.v2.rc.R
import java.util.ArrayList
import java.util.EnumSet
import java.util.Locale

/**
 * mTiles is read by index in binding and in the click handlers, so it must only change together
 * with the matching adapter notifications.
 */
class ScrollTilesAdapter(
    private val context: Context,
    private val sectionParent: SectionModel,
    private val mTiles: ArrayList<TileModel>,
    private var mListener: HomeTilesAdapter.OnItemClickListener
) : RecyclerView.Adapter<HomeViewHolder>() {

    /**
     * Stays false when client features are null. Becomes true only for three columns with tile
     * margins enabled, or when the lookup throws a NullPointerException.
     */
    var isTileHasMargins: Boolean = false

    init {
        try {
            val featuresModel = SollavoDataStore.getInstance().clientFeatures
            if (featuresModel != null) {
                isTileHasMargins = featuresModel.numOfColumns == 3 && featuresModel.useTileMargin
            }
        } catch (e: NullPointerException) {
            e.printStackTrace()
            // A failed feature lookup falls back to the margined item_home_tile layout.
            isTileHasMargins = true
        }

    }

    /**
     * Replaces the card's params with MarginLayoutParams only when params already exist, normally
     * the ones set in the holder's init. Example: screen 1080, scroll on, 5 tiles, itemsPerRaw 3,
     * padding 16 gives 972 wide and columns of (972 - 32) / 3 = 313. A 360x560 card scales by
     * 313/360 to about 486 high. On a rebind the params already hold 313, so the scale is 1 and
     * the size stays the same.
     */
    private fun calculateWidth(mViewHolder: HomeViewHolder, position: Int) {
        val cardParam = mViewHolder.itemView.layoutParams
        if (null != cardParam) {

            val displayMetrics = context.resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels

            // When scrolling is on and the tiles outnumber a row, the row width is 90% of the
            // screen, so columns are 10% narrower.
            val contrainersWith = if (sectionParent.scroll && mTiles.size > sectionParent.itemsPerRaw)
                screenWidth - screenWidth * 10 / 100
            else
                screenWidth


            // Never more columns than tiles. This is the divisor, so a bound adapter needs at
            // least one tile.
            val tilesCounter = minOf(mTiles.size, sectionParent.itemsPerRaw)
            val defaultColumnSize = (contrainersWith - context.resources.getDimensionPixelSize(R.dimen.home_tile_padding) * 2) / tilesCounter

            val scale = defaultColumnSize.toFloat() / cardParam.width
            val defaultRawSize = (cardParam.height * scale).toInt()
            val lp = ViewGroup.MarginLayoutParams(defaultColumnSize, defaultRawSize)
            // Only the last tile gets an end margin. Each bind builds fresh params, so a recycled
            // holder loses a margin it got at the last position.
            if (position == mTiles.size - 1) {
                lp.marginEnd = context.resources.getDimensionPixelSize(R.dimen.home_tile_padding)
            }
            mViewHolder.itemView.layoutParams = lp
        }
    }

    /**
     * Inflates with a null parent, so the XML root params are dropped and itemView.layoutParams
     * stays null until the holder's init sets them.
     */
    private fun createHolder(): HomeViewHolder {
        val layout: Int
        if (isTileHasMargins) {
            Logger.logD("$TAG: Get OLD tiles layout")
            layout = R.layout.item_home_tile
        } else {
            Logger.logD("$TAG: Get NEW tiles layout")
            layout = R.layout.item_home_tile_new
        }
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v = inflater.inflate(layout, null, false)
        Logger.logD("$TAG: + onCreateViewHolder. Created TileViewHolder")
        return TileViewHolder(v)
    }

    override fun getItemCount(): Int {
        return mTiles.size
    }

    override fun onBindViewHolder(mViewHolder: HomeViewHolder, position: Int) {
        calculateWidth(mViewHolder, position)
        mViewHolder.onBindView(position)
    }

    /**
     * viewType is ignored, so every holder is a TileViewHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeViewHolder {
        return createHolder()
    }

    /**
     * Finds its views, sizes the card once in init, and rebinds text, images or a WebView in
     * onBindView. It also serves as the long-click listener.
     */
    inner class TileViewHolder(itemView: View) : HomeViewHolder(itemView), View.OnLongClickListener {
        private var tvTitle: TextView? = null
        private var socialImg: ImageView? = null
        private var tvSubtitle: TwitterTextView? = null
        private var ivImage: SimpleDraweeView? = null
        private var imagesContainer: ViewGroup? = null
        private var textContainer: ViewGroup? = null
        private var webTile: CardView? = null
        private var originalTile: CardView? = null
        private var tileWebView: WebView? = null
        /**
         * numOfColumns is the smaller of items-per-row and tile count. defaultWidth is the screen
         * width split across those columns.
         */
        private var numOfColumns: Int = 0
        private var defaultWidth: Int = 0

        init {
            try {
                tvTitle = itemView.findViewById(R.id.home_tile_title)
                socialImg = itemView.findViewById(R.id.social_icon)
                if (this@ScrollTilesAdapter.isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp &&
                    LocaleUtils.getInstance().isRtlLocale) {
                    tvTitle?.gravity = Gravity.RIGHT
                }
                tvSubtitle = itemView.findViewById(R.id.home_tile_subtitle)
                ivImage = itemView.findViewById(R.id.home_tile_image)
                imagesContainer = itemView.findViewById(R.id.images_container)
                textContainer = itemView.findViewById(R.id.tile_text_container)
                webTile = itemView.findViewById(R.id.webTileHolder)
                originalTile = itemView.findViewById(R.id.originalTileHolder)
                tileWebView = itemView.findViewById(R.id.tileWebView)
                itemView.setOnLongClickListener(this)


                // Example: 3 columns on a 1080 screen gives defaultWidth 360. Above two columns,
                // the height is 360 / 0.6428571428571429, roughly 560, so the cell is taller than
                // wide. With one or two columns the cell is square.
                numOfColumns = Math.min(sectionParent.itemsPerRaw, mTiles.size)
                val screenWidth = itemView.context.resources.displayMetrics.widthPixels
                defaultWidth = screenWidth / numOfColumns

                var cellHeight = defaultWidth
                if (numOfColumns > 2) {
                    val VERTICAL_BY_HORIZONTAL = 0.6428571428571429
                    cellHeight = (defaultWidth / VERTICAL_BY_HORIZONTAL).toInt()
                }

                val lp = GridLayoutManager.LayoutParams(defaultWidth, cellHeight)
                itemView.layoutParams = lp


                // One column lets the text wrap. Otherwise a zero height with weight 40 shares the
                // card's vertical space with the image container.
                if (numOfColumns == 1) {
                    textContainer?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                } else {
                    textContainer?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 40f)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }

        /**
         * Acts only for the unmargined layout or in the Galatz app. A hidden image makes the
         * container wrap content and drops its card radius and compat padding. Otherwise the
         * height comes from the width set by calculateWidth, falling back to defaultWidth.
         */
        private fun changeImageContainerSize(isHiddenImage: Boolean) {

            if (!this@ScrollTilesAdapter.isTileHasMargins || AppConfigDataStore.getInstance().isGalatzApp) {
                val containerLp: LinearLayout.LayoutParams
                if (isHiddenImage) {
                    containerLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

                    if (imagesContainer is CardView) {
                        (imagesContainer as CardView).radius = 0f
                        (imagesContainer as CardView).useCompatPadding = false
                    }
                } else {
                    val width: Int
                    if (itemView.layoutParams.width > 0) {
                        width = itemView.layoutParams.width
                    } else {
                        width = defaultWidth
                    }

                    // With up to two columns the image is 16:9, for example width 540 gives 303.
                    // With more columns it is square minus two small paddings.
                    if (numOfColumns <= 2) {
                        val IMAGE_RATIO = 16f / 9f
                        val imageHeight = (width / IMAGE_RATIO).toInt()
                        containerLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, imageHeight)
                    } else {
                        val padding = this@ScrollTilesAdapter.context.resources.getDimensionPixelSize(R.dimen.small_padding)
                        containerLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width - padding * 2)

                    }
                }

                if (numOfColumns == 1) {
                    // Edits the current params in place. calculateWidth replaces them with a fixed
                    // height on the next bind.
                    itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                imagesContainer!!.layoutParams = containerLp
            }

        }

        /**
         * Returns an RTL or LTR icon by tile type. onBindView calls it only for the social types,
         * so TWITTER_NEWS reaches the else branch. That branch picks by click URL scheme, ignoring
         * case, and falls back to the article icon.
         */
        @DrawableRes
        private fun getDrawableResId(tile: TileModel): Int {
            val isRtlLocale = LocaleUtils.getInstance().isRtlLocale
            when (tile.type) {
                TileModel.Type.FACEBOOK -> return if (isRtlLocale) R.drawable.ic_tile_facebook_rtl else R.drawable.ic_tile_facebook
                TileModel.Type.TWITTER -> return if (isRtlLocale) R.drawable.ic_tile_twitter_rtl else R.drawable.ic_tile_twitter
                TileModel.Type.INSTAGRAM -> return if (isRtlLocale) R.drawable.ic_tile_instagram_rtl else R.drawable.ic_tile_instagram
                TileModel.Type.VIDEO -> return if (isRtlLocale) R.drawable.ic_tile_video_rtl else R.drawable.ic_tile_video
                TileModel.Type.LISTEN_AGAIN, TileModel.Type.STREAM -> return if (isRtlLocale) R.drawable.ic_tile_listen_rtl else R.drawable.ic_tile_listen
                TileModel.Type.PODCAST -> return if (isRtlLocale) R.drawable.ic_tile_podcast_rtl else R.drawable.ic_tile_podcast
                TileModel.Type.PRIVATE_COLLECTION -> return if (isRtlLocale) R.drawable.ic_tile_private_collection_rtl else R.drawable.ic_tile_private_collection
                TileModel.Type.PAGE_LINK -> return if (isRtlLocale) R.drawable.link_rtl else R.drawable.link
                else -> {
                    val clickUrl = tile.clickUrl
                    if (!TextUtils.isEmpty(clickUrl)) {
                        if (clickUrl.toLowerCase(Locale.getDefault())
                                .startsWith("market:")) {
                            return if (isRtlLocale) R.drawable.ic_tile_playmarket_rtl else R.drawable.ic_tile_playmarket
                        }
                        if (clickUrl.toLowerCase(Locale.getDefault())
                                .startsWith("whatsapp:")) {
                            return if (isRtlLocale) R.drawable.ic_tile_whatsap_rtl else R.drawable.ic_tile_whatsap
                        }
                    }
                    return if (isRtlLocale) R.drawable.ic_tile_article_rtl else R.drawable.ic_tile_article
                }
            }
        }

        override fun handleClick(v: View) {
            // adapterPosition is negative while the holder is not bound to current data. Such
            // clicks are logged and dropped instead of indexing mTiles.
            val position = adapterPosition
            Logger.logD("$TAG: Handle tile click at position: $position")
            if (position >= 0) {
                mListener.onTileClick(mTiles[position], position, itemView)
            } else {
                Logger.logE("FATAL ERROR: Position less then 0")
            }
        }

        /**
         * WEB tiles show only the web card. All other types show only the original card and get
         * text and image.
         */
        override fun onBindView(position: Int) {
            val tile = mTiles[position]
            Logger.logD("$TAG: Setup tile at position: $position")

            if (tile.type === TileModel.Type.WEB) {
                webTile!!.visibility = View.VISIBLE
                originalTile!!.visibility = View.GONE

                tileWebView!!.clearFocus()
                // Returns true for every event, so the page never receives taps or scrolls. Each
                // ACTION_UP, even after a drag, counts as a tile click.
                tileWebView!!.setOnTouchListener { v, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        handleClick(v)
                    }
                    true
                }
                // All settings and clients are reapplied on every bind because the holder may be
                // recycled from another tile.
                tileWebView!!.settings.loadWithOverviewMode = true
                tileWebView!!.settings.useWideViewPort = false
                tileWebView!!.setInitialScale(100)
                tileWebView!!.settings.builtInZoomControls = true
                tileWebView!!.settings.displayZoomControls = false
                tileWebView!!.settings.setSupportZoom(false)
                tileWebView!!.settings.cacheMode = WebSettings.LOAD_NO_CACHE
                tileWebView!!.settings.databaseEnabled = true
                tileWebView!!.settings.domStorageEnabled = true
                tileWebView!!.isHorizontalScrollBarEnabled = false
                tileWebView!!.isVerticalScrollBarEnabled = false
                tileWebView!!.webChromeClient = WebChromeClient()
                tileWebView!!.webViewClient = WebViewClient()

                val newUA = tileWebView!!.settings.userAgentString
                tileWebView!!.settings.userAgentString = newUA
                // Loads again on every bind. With LOAD_NO_CACHE, each load goes to the network.
                tileWebView!!.loadUrl(tile.sourceUrl)

            } else {
                webTile!!.visibility = View.GONE
                originalTile!!.visibility = View.VISIBLE


                // Rounded corners are applied only in the unmargined layout; the margined layout
                // keeps its XML radius.
                if (!this@ScrollTilesAdapter.isTileHasMargins) {
                    val corners = this@ScrollTilesAdapter.context.resources.getDimension(R.dimen.tab_indicator)
                    originalTile!!.radius = corners
                }

                if (!AppConfigDataStore.getInstance().isGalatzApp) {
                    tvTitle!!.visibility = View.VISIBLE
                    val customTileName = tile.tileName
                    // A custom tile name wins over the title. The title view is hidden when both
                    // are empty.
                    tvTitle!!.text = if (TextUtils.isEmpty(customTileName)) tile.title else customTileName

                    if (TextUtils.isEmpty(tvTitle!!.text)) {
                        tvTitle!!.visibility = View.GONE
                    }
                    tvSubtitle!!.setTextColor(ContextCompat.getColor(this@ScrollTilesAdapter.context, R.color.tiles_subtitle_color))

                } else {
                    // In this branch the title text is never set and visibility is never restored
                    // to VISIBLE. A recycled view that was hidden stays hidden.
                    if (TextUtils.isEmpty(tvTitle!!.text)) {
                        tvTitle!!.visibility = View.GONE
                    }
                    tvSubtitle!!.setTextColor(ContextCompat.getColor(this@ScrollTilesAdapter.context, R.color.gray7))
                }

                // Social tiles hide the title, and their text appears through the subtitle
                // instead.
                if (EnumSet.of(TileModel.Type.FACEBOOK, TileModel.Type.TWITTER, TileModel.Type.VIDEO, TileModel.Type.INSTAGRAM).contains(tile.type)) {
                    tvTitle!!.visibility = View.GONE
                }

                // INVISIBLE rather than GONE keeps the icon's space for every tile. Only social
                // types, including TWITTER_NEWS, show an icon.
                socialImg!!.visibility = View.INVISIBLE
                if (EnumSet.of(TileModel.Type.FACEBOOK, TileModel.Type.TWITTER, TileModel.Type.VIDEO, TileModel.Type.TWITTER_NEWS, TileModel.Type.INSTAGRAM).contains(tile.type)) {
                    val resId = getDrawableResId(tile)
                    socialImg!!.setImageResource(resId)
                    socialImg!!.visibility = View.VISIBLE
                }

                // Formatting is suppressed for every type except TWITTER.
                tvSubtitle!!.setSuppressFormatting(tile.type !== TileModel.Type.TWITTER)

                // The margined non-Galatz case shows the tile subtitle, except STREAM, which shows
                // the title. Otherwise the title moves into the subtitle when the title view is
                // hidden.
                if (this@ScrollTilesAdapter.isTileHasMargins && !AppConfigDataStore.getInstance().isGalatzApp) {
                    if (tile.type === TileModel.Type.STREAM)
                        tvSubtitle!!.text = tile.title
                    else
                        tvSubtitle!!.text = tile.tileSubtitle
                } else {
                    if (tvTitle!!.visibility == View.GONE) {
                        tvSubtitle!!.text = tile.title
                    } else {
                        tvSubtitle!!.text = tile.subtitle
                    }
                }

                // Text sizes are set only for the unmargined layout. The margined layout keeps the
                // sizes from its XML.
                if (!this@ScrollTilesAdapter.isTileHasMargins) {
                    if (tvTitle!!.visibility == View.GONE) {
                        // Larger subtitle for a single column
                        val subtitleSizeText = if (numOfColumns == 1) 18f else 12f
                        tvSubtitle!!.textSize = subtitleSizeText
                        tvSubtitle!!.setPadding(0, tvTitle!!.paddingTop, 0, 0)
                    } else {
                        tvTitle!!.textSize = 14f
                        tvSubtitle!!.textSize = 12f
                        tvSubtitle!!.setPadding(0, 0, 0, 0)
                        tvTitle!!.setPadding(0, tvTitle!!.paddingTop, 0, 0)
                    }
                }

                // Runs after the text so the image container is sized on the same card.
                setImage(tile)
            }
        }

        override fun onLongClick(v: View): Boolean {
            val position = adapterPosition
            Logger.logD("$TAG: Handle long tile click at position: $position")
            if (position >= 0) {
                mListener.onLongTileClick(mTiles[position], position, itemView)
            } else {
                Logger.logE("FATAL ERROR: Position less then 0")
            }
            // Always consumes the long press, so no click follows it.
            return true
        }

        fun setImage(tile: TileModel) {
            val imgUrl = tile.imageUrl

            // The image shows in the Galatz app, or when the URL is non-empty and both thumbnail
            // sizes are nonzero. For example, a URL with thumbnailWidth 0 is hidden outside
            // Galatz.
            val isHiddenImage = !(!TextUtils.isEmpty(imgUrl) && tile.thumbnailWidth != 0.0 && tile.thumbnailHeight != 0.0
                    || AppConfigDataStore.getInstance().isGalatzApp)

            changeImageContainerSize(isHiddenImage)

            if (isHiddenImage) {
                ivImage!!.visibility = View.GONE
            } else {
                ivImage!!.visibility = View.VISIBLE
                var defaultDrawable = SollavoDataStore.getInstance().currentStationInfo.stationLogoResourceId
                if (defaultDrawable == 0) {
                    // A station logo resource of 0 falls back to the bundled logo_station
                    // drawable.
                    defaultDrawable = R.drawable.logo_station
                }

                // An empty URL can reach here only in the Galatz app and loads the station logo
                // URL instead.
                val imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(Uri.parse(if (TextUtils.isEmpty(imgUrl)) AppConfigDataStore.getInstance().stationLogoUrl else imgUrl))
                        .setProgressiveRenderingEnabled(true)
                        .build()

                // Passing the old controller lets Fresco reuse it when the view is recycled.
                val draweeController = Fresco.newDraweeControllerBuilder()
                        .setOldController(ivImage!!.controller)
                        .setAutoPlayAnimations(true)
                        .setImageRequest(imageRequest)
                        .build()

                val scaleType: ScalingUtils.ScaleType
                if (this@ScrollTilesAdapter.isTileHasMargins)
                    scaleType = ScalingUtils.ScaleType.FIT_CENTER
                else
                    scaleType = ScalingUtils.ScaleType.CENTER_CROP

                // Placeholder and failure both show the station logo fitted to the view, whatever
                // the actual image's scale type.
                val hierarchy = GenericDraweeHierarchyBuilder(this@ScrollTilesAdapter.context.resources)
                        .setFailureImage(defaultDrawable, ScalingUtils.ScaleType.FIT_CENTER)
                        .setPlaceholderImage(defaultDrawable, ScalingUtils.ScaleType.FIT_CENTER)
                        .setActualImageScaleType(scaleType)
                        .build()

                ivImage!!.hierarchy = hierarchy
                ivImage!!.controller = draweeController
            }
        }
    }

    companion object {

        private val TAG = ScrollTilesAdapter::class.java.simpleName
    }
}
