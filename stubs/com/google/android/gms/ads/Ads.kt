// Stand-in for the ads library (com.google.android.gms.ads), an ad service that is not rebuilt here:
// plain, no network, nothing shown. The app's calls run through it.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
}

class InterstitialAd(context: Context) {
    fun setAdUnitId(adUnitId: String) {}

    fun loadAd(request: AdRequest) {}
}
