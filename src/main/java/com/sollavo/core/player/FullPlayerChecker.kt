/*
 * Reports whether the full-player home page type appears among the pages of the client features
 * or, failing that, among the pages of the page features held in SollavoDataStore. Each source is
 * searched only when it and its nested page list exist, so missing data yields false instead of an
 * exception.
 */
package com.sollavo.core.player

import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PageModel

object FullPlayerChecker {
    private fun searchForFullPlayerType(pages: List<PageModel>?, type: PageModel.Type): Boolean {
        if (!pages.isNullOrEmpty()) {
            for (page in pages) {
                if (page.type == type) {
                    return true
                }
            }
        }

        return false
    }

    val isFullPlayerHome: Boolean
        get() {

            val type = PageModel.Type.FULLPLAYERHOME
            val clientFeatures = SollavoDataStore.getInstance().clientFeatures
            val pageFeatures = SollavoDataStore.getInstance().pageFeatures
            // Each flag confirms the whole chain is non-null, which is what makes the !! below
            // safe to reach.
            val clientPages =
                clientFeatures != null && null != clientFeatures.pagesModel && null != clientFeatures.pagesModel.pages
            val showPages =
                pageFeatures != null && null != pageFeatures.pagesModel && null != pageFeatures.pagesModel.pages

            if (clientPages) {
                if (searchForFullPlayerType(clientFeatures!!.pagesModel.pages, type)) {
                    return true
                }
            }

            if (showPages) {
                if (searchForFullPlayerType(pageFeatures!!.pagesModel.pages, type)) {
                    return true
                }
            }
            return false
        }
}
