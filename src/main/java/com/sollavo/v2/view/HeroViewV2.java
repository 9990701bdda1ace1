/*
 * A FrameLayout shows a show, song or post as a large image with a title, a subtitle and a like
 * bar, and from time to time swaps that content with a native ad. The constructor reads a styled
 * attribute and station settings to pick a layout, binds the views, and gives the ads model to one
 * of two ad views chosen by adPreload. It then posts a delayed setup of a HeroAdSwitcher. setImage
 * loads images through Fresco, and the shared controllerListener blurs the result into the
 * background or clears the stored URL on failure. Process lifecycle events pause, resume or tear
 * down the switcher.
 */
package com.sollavo.v2.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sollavo.core.clients.AppConfigDataStore;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.AdsModel;
import com.sollavo.core.models.ClientFeaturesModel;
import com.sollavo.core.models.Model;
import com.sollavo.core.models.PostModel;
import com.sollavo.core.models.ShowModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.core.utils.ConnectionListener;
import com.sollavo.core.utils.LocaleUtils;
import com.sollavo.core.utils.Logger;
import com.sollavo.v2.common.PreferenceSettings;
import com.sollavo.v2.utils.HeroAdSwitcher;
import com.sollavo.v2.utils.ImageUtils;
import com.bralevio.v2.rc.R;

public class HeroViewV2 extends FrameLayout implements LifecycleEventObserver {

    public static final String HERO_VIEW_TAG = "HeroViewTag";

    /**
     * URL last handed to the image pipeline; setImage skips a request equal to it, and setBmpImage
     * and onFailure clear it so the same URL can load again.
     */
    private String mImageUrl;
    private boolean useMeasuredDimm = false;
    /**
     * Selects the old layouts, and together with mBlurBackground switches setImage to FIT_CENTER
     * scaling.
     */
    private boolean useOldHero = true;

    private RatioImageView mIvImage;
    private TextView mTvTitle, mTvSubtitle;
    private View titleBackground;
    private LikeView mLikeView;
    private boolean mBlurBackground;
    private ViewGroup likeBarContainer;
    private NativeAdView heroAd;
    private NativeAdViewV2 heroAdV2;
    private ImageUtils mImageUtils;
    private View heroContainer;
    /**
     * Underlying bitmap of the last final image that was a plain bitmap; it is not cleared when a
     * later image is animated or fails.
     */
    Bitmap relatedBitmap;
    /**
     * Last request built by setImage; controllerListener fetches it again to reach the decoded
     * bitmap.
     */
    private ImageRequest request;
    /**
     * Applied by setImage only when greater than zero.
     */
    private float imageRatio;
    private boolean isSongHero = false;
    /**
     * Read from the heroIsFullPlayer XML attribute; when true, the full player layout is used
     * whatever the locale or station.
     */
    boolean isFullPlayer;
    /**
     * View-level gate for ads; when false, the switcher is never created and ad requests are
     * refused.
     */
    boolean isAdAvailable;
    /**
     * Chooses which ad view every ad call targets: heroAdV2 when true, heroAd when false; it stays
     * false when client features are missing.
     */
    boolean adPreload;
    private Runnable switcherRunnable;
    private Handler switcherHandler;
    HeroAdSwitcher switcher;

    public HeroViewV2(Context context) {
        this(context, null);
    }

    public HeroViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray is recycled in finally so it goes back even if reading the attribute
        // throws.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HeroView, 0, 0);
        try {
            isFullPlayer = typedArray.getBoolean(R.styleable.HeroView_heroIsFullPlayer, false);
        } finally {
            typedArray.recycle();
        }

        // The new hero is used only for applet GALATZ with station 16035 or 49428; for example
        // GALATZ with station 16035 gives false, GALATZ with any other station gives true, and any
        // other applet gives true.
        useOldHero = false;
        isAdAvailable = true;
        failCount = 0;

        if (AppConfigDataStore.getInstance().getAppletID().equals("GALATZ")) {
            if (!SollavoDataStore.getInstance().getCurrentStationId().equals("16035") &&
                    !SollavoDataStore.getInstance().getCurrentStationId().equals("49428")) {
                useOldHero = true;
            }
        } else {
            useOldHero = true;
        }

        initView(context);
        // The observer stays registered until clearSwitchTimer removes it.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    private void initView(Context context) {
        int layoutId;

        if (isFullPlayer) {
            layoutId = R.layout.view_hero_full_player;
        } else {
            if (useOldHero) {
                layoutId = LocaleUtils.getInstance().isRtlLocale() ? R.layout.view_hero_rtl_old : R.layout.view_hero_old;
            } else {
                layoutId = LocaleUtils.getInstance().isRtlLocale() ? R.layout.view_hero_rtl : R.layout.view_hero;
            }
        }

        LayoutInflater.from(context).inflate(layoutId, this, true);

        // In the layout editor only the inflated layout is shown; data stores, ads and handlers
        // are never touched.
        if (isInEditMode()) {
            return;
        }

        initViews(context);
        initAds();

        ViewCompat.setTransitionName(this, "hero");
        setupAdSwitcher();
    }

    private void initViews(Context context) {
        mTvTitle = findViewById(R.id.hero_title);
        mTvSubtitle = findViewById(R.id.hero_subtitle);
        titleBackground = findViewById(R.id.hero_title_background);
        mLikeView = findViewById(R.id.hero_like_view);
        mIvImage = findViewById(R.id.hero_img);
        ImageUtils.addImg(mIvImage);
        likeBarContainer = findViewById(R.id.newHeroLikeBarContainer);
        mImageUtils = new ImageUtils(context);
    }

    /**
     * Only one of the two ad views receives the model, chosen by adPreload; with no client
     * features or no feature ads, neither receives one.
     */
    private void initAds() {
        heroAd = findViewById(R.id.heroAd);
        heroAdV2 = findViewById(R.id.heroAdV2);
        ClientFeaturesModel clientFeaturesModel = SollavoDataStore.getInstance().getClientFeatures();

        if (clientFeaturesModel != null) {
            AdsModel heroAdsModel = clientFeaturesModel.getFeatureAds();
            adPreload = clientFeaturesModel.isShouldPreloadAd();

            if (heroAdsModel != null) {
                if (!adPreload) {
                    heroAd.attachAdsModel(heroAdsModel);
                } else {
                    heroAdV2.attachAdsModel(heroAdsModel);
                }
            }
        }
        // heroContainer is the content the switcher hides and shows opposite the ad, and
        // removeCornerRadius flattens it.
        heroContainer = findViewById(R.id.heroContainer);
    }

    /**
     * Acts only when both handler and runnable exist; nulling them makes a second call a no-op.
     */
    private void removeSwitcherHandler() {
        if ((this.switcherHandler != null) && (this.switcherRunnable != null)) {
            this.switcherHandler.removeCallbacks(this.switcherRunnable);
            this.switcherHandler = null;
            this.switcherRunnable = null;
        }
    }

    /**
     * Any failure to read the saved bitmap is only printed, and the current image stays in place.
     * The loaded URL is forgotten, so the next setImage loads its image over this bitmap.
     */
    private void setBmpImage(String streamUrl) {
        mImageUrl = null;
        try {
            Bitmap showBitmap = PreferenceSettings.getInstance().readShowBitmap(streamUrl, false);

            mIvImage.setImageBitmap(showBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupAdSwitcher() {
        // new Handler() binds to the looper of the thread building the view, so the delayed setup
        // runs there.
        switcherHandler = new Handler();
        switcherRunnable = () -> {
            boolean isAvailable;

            if (adPreload) {
                isAvailable = heroAdV2.isAdAvailable();
            } else {
                isAvailable = heroAd.isAdAvailable();
            }

            // If the view flag or the active ad view reports no ad, no switcher is created and
            // nothing reschedules this, so startSwitchTimer and stopSwitchTimer do nothing
            // afterwards.
            if (!isAdAvailable || !isAvailable) {
                return;
            }

            switcher = new HeroAdSwitcher(getContext(), type -> {
                // Switcher callbacks are posted to the main looper before any view is touched.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    switch (type) {
                        // Hides the ad view, starts fetching the next ad while it is hidden, and
                        // shows the hero content again.
                        case AD:
                            Logger.logD("HeroViewV2: switch to display a HeroView");
                            if (adPreload) {
                                if (heroAdV2 != null) {
                                    heroAdV2.setVisibility(View.GONE);
                                    heroAdV2.fetchAd();
                                }
                            } else {
                                if (heroAd != null) {
                                    heroAd.setVisibility(View.GONE);
                                    heroAd.fetchAd();
                                }
                            }

                            heroContainer.setVisibility(View.VISIBLE);
                            break;
                        // Shows the ad over the hero content when that ad has not failed;
                        // INVISIBLE keeps the content's layout space so the view does not resize.
                        case HEROVIEW:
                            Logger.logD("HeroViewV2: switch to display an ad");
                            if (adPreload) {
                                if ((heroAdV2 != null) && !heroAdV2.isAdFailed()) {
                                    heroAdV2.setVisibility(View.VISIBLE);
                                    heroContainer.setVisibility(View.INVISIBLE);
                                } else {
                                    // In preload mode a failed ad stops the switcher timer; in the
                                    // other mode a failed ad just leaves the hero content in
                                    // place.
                                    Logger.logE("HeroViewV2: Ad failed to load. Stop timer. It will be rescheduled when ad loaded.");
                                    switcher.clearTimer();
                                    return;
                                }
                            } else {
                                if ((heroAd != null) && !heroAd.isAdFailed()) {
                                    heroAd.setVisibility(View.VISIBLE);
                                    heroContainer.setVisibility(View.INVISIBLE);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                });
            });
        };

        // The first check runs 5000 ms after construction.
        switcherHandler.postDelayed(switcherRunnable, 5 * 1000);
    }

    /**
     * Ad requests are turned off before the timer is cleared. The pending delayed setup is then
     * removed, so no switcher is created after this, and the view stops following the app's
     * lifecycle, which sends no destroy.
     */
    public void clearSwitchTimer() {
        if (switcher != null) {
            if (adPreload) {
                heroAdV2.setAllowAdRequest(false);
            } else {
                heroAd.setAllowAdRequest(false);
            }

            switcher.clearTimer();
        }
        removeSwitcherHandler();
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);
    }

    /**
     * After 200 ms the image view gets new FrameLayout params that fill the parent, switches to
     * measured dimensions and redraws.
     */
    public void configureHeroImage() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                mIvImage.setLayoutParams(layoutParams);
                mIvImage.useMeasuredDimention(true);
                mIvImage.invalidate();
            }
        }, 200);
    }

    public RatioImageView getImageView() {
        return mIvImage;
    }

    public boolean getIsSongHero() {
        return this.isSongHero;
    }

    public void hideLikeView() {
        this.likeBarContainer.setVisibility(View.INVISIBLE);
    }

    public void needToUseMeasuredDimm(boolean useMeasuredDimm) {
        this.useMeasuredDimm = useMeasuredDimm;
    }

    @Override
    public void onStateChanged(@NonNull LifecycleOwner lifecycleOwner, @NonNull Lifecycle.Event event) {
        // ON_PAUSE and ON_RESUME stop and restart the switcher timer; ON_DESTROY tears it down
        // completely.
        if (event == Lifecycle.Event.ON_DESTROY) {
            clearSwitchTimer();
            Logger.logD("HeroViewV2: Lifecycle on destroy event");
        } else if (event == Lifecycle.Event.ON_PAUSE) {
            stopSwitchTimer();
            Logger.logD("HeroViewV2: Lifecycle on pause event");
        } else if (event == Lifecycle.Event.ON_RESUME) {
            startSwitchTimer();
            Logger.logD("HeroViewV2: Lifecycle on resume event");
        }
    }

    /**
     * Has an effect only when the container in the inflated layout is a CardView.
     */
    public void removeCornerRadius() {
        View currentView = this.heroContainer;
        if (currentView instanceof CardView) {
            ((CardView) currentView).setRadius(0.0F);
        }
    }

    /**
     * Passing false stops the timer and blocks requests on the active ad view; passing true only
     * sets the flag and restarts nothing.
     */
    public void setAdAvailable(boolean adAvailable) {
        this.isAdAvailable = adAvailable;
        if (!adAvailable && this.switcher != null) {
            this.switcher.clearTimer();
            if (adPreload) {
                heroAdV2.setAllowAdRequest(false);
            } else {
                this.heroAd.setAllowAdRequest(false);
            }
        }
    }

    public void setAllowAdRequest(boolean allow) {
        if (adPreload) {
            // A request is allowed only when both the argument and isAdAvailable are true, yet
            // fetchAd is called either way.
            heroAdV2.setAllowAdRequest(allow && this.isAdAvailable);
            heroAdV2.fetchAd();
        } else {
            this.heroAd.setAllowAdRequest(allow && this.isAdAvailable);
            this.heroAd.fetchAd();
        }
    }

    public void setBlurBackground(boolean blur) {
        this.mBlurBackground = blur;
    }

    public void setImage(String image) {
        // Loads when the URL is non-empty and differs from the stored one or none is stored; for
        // example, stored "a" and a new "a" skips, but after onFailure clears it, "a" loads again.
        if (((TextUtils.isEmpty(this.mImageUrl)) || (!this.mImageUrl.equals(image))) && (!TextUtils.isEmpty(image))) {

            // Centre crop by default; a blurred old-style hero uses FIT_CENTER so the whole image
            // shows over the blurred background.
            ScalingUtils.ScaleType type = ScalingUtils.ScaleType.CENTER_CROP;
            if (this.mBlurBackground && useOldHero) {
                type = ScalingUtils.ScaleType.FIT_CENTER;
            }

            // A stored ratio above zero overrides a ratio set on the image view just before, as
            // setPost does.
            if (this.imageRatio > 0.0f) {
                this.mIvImage.setImageRatio(this.imageRatio);
            }

            this.mImageUrl = image;
            request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(mImageUrl))
                    .setProgressiveRenderingEnabled(true)
                    .setLocalThumbnailPreviewsEnabled(true)
                    .build();

            // Passing the old controller lets the image view reuse it rather than building a fresh
            // one.
            PipelineDraweeControllerBuilder draweeController = Fresco.newDraweeControllerBuilder()
                    .setImageRequest(request)
                    .setAutoPlayAnimations(true)
                    .setControllerListener(controllerListener)
                    .setOldController(mIvImage.getController());

            AbstractDraweeController controller = draweeController.build();

            // A station without a logo resource (id 0) falls back to the default logo, used as
            // both placeholder and failure image.
            int imgResId = SollavoDataStore.getInstance().getCurrentStationInfo().getStationLogoResourceId();
            if (imgResId == 0) imgResId = R.drawable.logo_station;

            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(type)
                    .setFailureImage(imgResId, ScalingUtils.ScaleType.CENTER_INSIDE)
                    .setPlaceholderImage(imgResId, ScalingUtils.ScaleType.CENTER_INSIDE);
            GenericDraweeHierarchy hierarchy = builder.build();

            // The hierarchy is set before the controller, so the new controller draws into it.
            mIvImage.setHierarchy(hierarchy);
            mIvImage.setController(controller);

        } else {
            Logger.logD("HeroViewV2: Do not need to load an image It's empty or already loaded");
        }
    }

    /**
     * One listener shared by every load, so its callbacks act on whatever request was built last.
     */
    ControllerListener<ImageInfo> controllerListener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
            // The decoded image is fetched again for the same request so that the underlying
            // bitmap can be kept in relatedBitmap while it is blurred; an animated image has none.
            // The data source and its result are closed then, so the pipeline can reuse the bitmap.
            DataSource<CloseableReference<CloseableImage>>
                    dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, getContext());
            CloseableReference<CloseableImage> result = dataSource.getResult();
            dataSource.close();

            if (result != null && result.get() instanceof CloseableBitmap) {
                relatedBitmap =
                        ((CloseableBitmap)
                                result.get()).getUnderlyingBitmap();
            }

            // Without blur, the result reference is closed and the method returns, but
            // relatedBitmap keeps the bitmap.
            if (!HeroViewV2.this.mBlurBackground) {
                CloseableReference.closeSafely(result);
                return;
            }
            try {
                Bitmap defFront = relatedBitmap;
                if (defFront != null) {
                    // A copy of the bitmap is blurred, not the bitmap itself.
                    Bitmap copyFront = defFront.copy(defFront.getConfig(), false);
                    if (copyFront != null) {
                        Bitmap blurFront = mImageUtils.getBlurredBackground(copyFront, 160, 90);
                        if ((blurFront != null) && (!blurFront.isRecycled())) {
                            ImageUtils.setBackground(mIvImage, blurFront);
                        }
                    }
                }
            } catch (IllegalStateException | NullPointerException | OutOfMemoryError e) {
                Logger.logE("ERROR: HeroView.setImage().onSuccess() -> Something happened with bitmap ");
                e.printStackTrace();
                mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mIvImage.useMeasuredDimention(true);
                mIvImage.invalidate();
            } finally {
                CloseableReference.closeSafely(result);
            }
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            Logger.logE("ERROR: HeroView.setImage().onFailure() -> Something happened with bitmap ");
            // The first five failures clear mImageUrl so the same URL can be retried; at the
            // sixth, failCount is back to 0 and the URL is kept, so setImage skips that URL until
            // a different one arrives.
            if (failCount < 5) {
                mImageUrl = null;
                failCount++;
            } else {
                failCount = 0;
            }
            mIvImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        @Override
        public void onRelease(String id) {
            super.onRelease(id);
        }
    };

    /**
     * Takes effect on the next setImage that actually loads an image.
     */
    public void setImageRatio(float imageRatio) {
        this.imageRatio = imageRatio;
    }

    public void setLikeViewVisibility(boolean visible) {
        Logger.logD("HeroView: set like/dislike visibility to " + (visible ? "VISIBLE" : "GONE"));
        mLikeView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Only ShowModel and SongModel are handled; any other model is ignored.
     */
    public void setModel(Model model, LikeView.LikeViewState state) {
        if (model instanceof ShowModel) {
            setShow((ShowModel) model, state);
        }
        if (model instanceof SongModel) {
            setSong((SongModel) model, state);
        }
    }

    public void setPost(PostModel post, LikeView.LikeViewState state) {
        setTitle(post.getTitle());
        setSubtitle(post.getSubtitle());
        // Post ratio with a 16:9 default; setImage replaces it when imageRatio is above zero.
        this.mIvImage.setImageRatio((float) post.getImageRatio(16f / 9f));
        setImage(post.getImageUrl());
        this.isSongHero = false;
        mLikeView.setSong(post.getSong(), state);
    }

    public void setShow(ShowModel show, LikeView.LikeViewState state) {
        setTitle(show.getName());
        setSubtitle(show.getSummary());
        // Offline, the bitmap saved for the show's stream URL is shown instead of the network
        // image.
        if (ConnectionListener.getInstance().checkConnection()) {
            setImage(show.getImageUrl());
        } else {
            setBmpImage(show.getStreamUrl());
        }
        this.isSongHero = false;
        mLikeView.setShow(show, state);
    }

    /**
     * Unlike the other overload, this one leaves the like view unchanged.
     */
    public void setShow(ShowModel show, String imageUrl) {
        setTitle(show.getName());
        setSubtitle(show.getDescription());
        setImage(imageUrl);
        this.isSongHero = false;
    }

    public void setShowInfoVisibility(boolean visible) {
        // INVISIBLE keeps the text area's space; titleBackground is checked for null because a
        // layout may lack it.
        int visibility = visible ? VISIBLE : INVISIBLE;
        mTvTitle.setVisibility(visibility);
        mTvSubtitle.setVisibility(visibility);
        if (titleBackground != null) {
            titleBackground.setVisibility(visibility);
        }
    }

    public void setSong(SongModel song, LikeView.LikeViewState state) {
        setTitle(song.getTitle());
        setSubtitle(song.getArtist());
        setImage(song.getImageUrl());
        this.isSongHero = true;
        mLikeView.setSong(song, state);
    }

    public void setSubtitle(CharSequence subtitle) {
        // An empty subtitle hides the view but keeps its old text.
        if (!TextUtils.isEmpty(subtitle)) {
            mTvSubtitle.setText(subtitle);
            mTvSubtitle.setVisibility(VISIBLE);
        } else {
            mTvSubtitle.setVisibility(INVISIBLE);
        }
    }

    public void setTitle(CharSequence title) {
        this.mTvTitle.setText(title);
    }

    public void setTopMargin(int topMargin) {
        if (this.isAdAvailable) {
            // The ad view's parent in the layout must be a RelativeLayout, or the cast throws
            // ClassCastException.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) heroAd.getLayoutParams();
            layoutParams.topMargin = topMargin;
            heroAd.setLayoutParams(layoutParams);
        }
    }

    public void showLikeView() {
        likeBarContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing until the delayed setup has created a switcher; it allows ad requests before
     * restarting the timer.
     */
    public void startSwitchTimer() {
        if (switcher != null) {
            if (adPreload) {
                heroAdV2.setAllowAdRequest(true);
            } else {
                heroAd.setAllowAdRequest(true);
            }

            switcher.setup(true);
        }
    }

    /**
     * Ad requests are blocked before the timer is paused.
     */
    public void stopSwitchTimer() {
        if (switcher != null) {
            if (adPreload) {
                heroAdV2.setAllowAdRequest(false);
            } else {
                heroAd.setAllowAdRequest(false);
            }

            switcher.setup(false);
        }
    }

    /**
     * Counts image failures since the last reset; successful loads do not reset it.
     */
    private int failCount;
}
