// Stand-in for the rating dialog library (com.stepstone.apprating, not served by the registry): a small
// working dialog with the members the app calls; its buttons call back the activity's RatingDialogListener.
package com.stepstone.apprating

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.stepstone.apprating.listener.RatingDialogListener

class AppRatingDialog private constructor(private val activity: FragmentActivity, private val b: Builder) {

    class Builder {
        internal var positive = ""
        internal var negative = ""
        internal var neutral = ""
        internal var notes: List<String> = ArrayList()
        internal var defaultRating = 0
        internal var title = ""
        internal var description = ""
        internal var commentInputEnabled = true
        internal var defaultComment = ""
        internal var starColor = 0
        internal var noteColor = 0
        internal var titleColor = 0
        internal var descriptionColor = 0
        internal var hint = ""
        internal var hintColor = 0
        internal var commentColor = 0
        internal var commentBackgroundColor = 0
        internal var windowAnimation = 0
        internal var cancelable = true
        internal var canceledOnTouchOutside = true

        fun setPositiveButtonText(text: String) = apply { positive = text }
        fun setNegativeButtonText(text: String) = apply { negative = text }
        fun setNeutralButtonText(text: String) = apply { neutral = text }
        fun setNoteDescriptions(notes: List<String>) = apply { this.notes = notes }
        fun setDefaultRating(rating: Int) = apply { defaultRating = rating }
        fun setTitle(title: String) = apply { this.title = title }
        fun setDescription(description: String) = apply { this.description = description }
        fun setCommentInputEnabled(enabled: Boolean) = apply { commentInputEnabled = enabled }
        fun setDefaultComment(comment: String) = apply { defaultComment = comment }
        fun setStarColor(color: Int) = apply { starColor = color }
        fun setNoteDescriptionTextColor(color: Int) = apply { noteColor = color }
        fun setTitleTextColor(color: Int) = apply { titleColor = color }
        fun setDescriptionTextColor(color: Int) = apply { descriptionColor = color }
        fun setHint(hint: String) = apply { this.hint = hint }
        fun setHintTextColor(color: Int) = apply { hintColor = color }
        fun setCommentTextColor(color: Int) = apply { commentColor = color }
        fun setCommentBackgroundColor(color: Int) = apply { commentBackgroundColor = color }
        fun setWindowAnimation(style: Int) = apply { windowAnimation = style }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }
        fun setCanceledOnTouchOutside(canceled: Boolean) = apply { canceledOnTouchOutside = canceled }
        fun create(activity: FragmentActivity) = AppRatingDialog(activity, this)
    }

    /**
     * This stub builds and shows a plain AlertDialog on the spot, unlike the library, which shows
     * its dialog through a DialogFragment; here the dialog is not restored when the activity is
     * recreated.
     */
    fun show() {
        val listener = activity as RatingDialogListener
        fun cor(id: Int) = ContextCompat.getColor(activity, id)
        val titulo = TextView(activity).apply { text = b.title; textSize = 20f; setTextColor(cor(b.titleColor)); setPadding(48, 32, 48, 0) }
        val descricao = TextView(activity).apply { text = b.description; setTextColor(cor(b.descriptionColor)) }
        val nota = TextView(activity).apply { setTextColor(cor(b.noteColor)) }
        val estrelas = RatingBar(activity).apply {
            numStars = 5
            stepSize = 1f
            progressTintList = ColorStateList.valueOf(cor(b.starColor))
            setOnRatingBarChangeListener { _, rating, _ -> nota.text = b.notes.getOrElse(rating.toInt() - 1) { "" } }
            rating = b.defaultRating.toFloat()
        }
        val comentario = EditText(activity).apply {
            hint = b.hint
            setHintTextColor(cor(b.hintColor))
            setTextColor(cor(b.commentColor))
            setBackgroundColor(cor(b.commentBackgroundColor))
            setText(b.defaultComment)
            visibility = if (b.commentInputEnabled) View.VISIBLE else View.GONE
        }
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0) }
        layout.addView(descricao)
        layout.addView(estrelas, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layout.addView(nota)
        layout.addView(comentario)
        val dialogo = AlertDialog.Builder(activity).setCustomTitle(titulo).setView(layout).setCancelable(b.cancelable)
            .setPositiveButton(b.positive) { _, _ -> listener.onPositiveButtonClicked(estrelas.rating.toInt(), comentario.text.toString()) }
            .setNegativeButton(b.negative) { _, _ -> listener.onNegativeButtonClicked() }
            .setNeutralButton(b.neutral) { _, _ -> listener.onNeutralButtonClicked() }
            .create()
        dialogo.setCanceledOnTouchOutside(b.canceledOnTouchOutside)
        dialogo.window?.setWindowAnimations(b.windowAnimation)
        dialogo.show()
    }
}
