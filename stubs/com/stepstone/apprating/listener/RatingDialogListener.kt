// Stand-in for the rating dialog library (com.stepstone.apprating, not served by the registry):
// the callbacks that its dialog makes to the activity.
package com.stepstone.apprating.listener

interface RatingDialogListener {
    fun onPositiveButtonClicked(rate: Int, comment: String)

    fun onNegativeButtonClicked()

    fun onNeutralButtonClicked()
}
