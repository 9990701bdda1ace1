package com.sollavo.v2.presenters;

/**
 * What the premium podcast screen is given: the podcast's title, description, image, the source of its episode list
 * and the subscription product that opens them.
 */
public class PremiumPodcastPresenter {
    /**
     * Intent extra keys for the premium podcast screen. The sender and the screen must use these
     * same strings.
     */
    public static final String PREMIUM_TITLE_KEY = "com.sollavo.activities.premium.TITLE";
    public static final String PREMIUM_DESCRIPTION_KEY = "com.sollavo.activities.premium.DESCRIPTION";
    public static final String PREMIUM_IMAGE_KEY = "com.sollavo.activities.premium.IMAGE";
    public static final String PREMIUM_LIST_SOURCE_KEY = "com.sollavo.activities.premium.LIST_SOURCE";
    public static final String PREMIUM_SKU_NAME_KEY = "com.sollavo.activities.premium.SKU_NAME";
}
