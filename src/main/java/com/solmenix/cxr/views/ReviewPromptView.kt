/*
 * Shows a review prompt whose initial layout offers a sad face and a happy face, and forwards each
 * click to an optional PromptListener. setState fills the title, text, icon and button from a
 * ReviewStates entry and passes true to feedbackLayout and false to initialLayout. The sad face
 * applies BAD itself, while the happy face only notifies the listener, so the caller picks a GOOD
 * state by calling setState.
 */
package com.solmenix.cxr.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.solmenix.cxr.R
import com.solmenix.cxr.utils.setVisibility

class ReviewPromptView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

  /**
   * Inflation must come before setListeners, because the listeners look up the inflated children
   * by id.
   */
  init {
    inflate(context, R.layout.review_prompt, this)
    setListeners()
  }

  /**
   * The listener is read when a click happens, so it can be assigned after construction; while it
   * is null, clicks only run the sad face's own setState.
   */
  var listener: PromptListener? = null

  fun setState(state: ReviewStates) {
    findViewById<TextView>(R.id.reviewTitle).text = context.getString(state.title)
    findViewById<TextView>(R.id.reviewText).text = context.getString(state.text)
    findViewById<ImageView>(R.id.reviewImage).setImageResource(state.icon)
    findViewById<Button>(R.id.reviewButton).setVisibility(state.showButton)
    findViewById<ConstraintLayout>(R.id.feedbackLayout).setVisibility(true)
    findViewById<ConstraintLayout>(R.id.initialLayout).setVisibility(false)
  }

  private fun setListeners() {
    findViewById<ImageButton>(R.id.sadFace).setOnClickListener {
      setState(ReviewStates.BAD)
      listener?.sadFaceSelected()
    }
    findViewById<ImageButton>(R.id.happyFace).setOnClickListener {
      listener?.requestReview()
      listener?.happyFaceSelected()
    }
    findViewById<Button>(R.id.reviewButton).setOnClickListener {
      listener?.requestReview()
    }
  }

  /**
   * Each entry holds string and drawable resource ids for one outcome; only GOOD_NO_REVIEW shows
   * reviewButton, and clicking that button calls requestReview.
   */
  enum class ReviewStates(
    val title: Int,
    val text: Int,
    val icon: Int,
    val showButton: Boolean
  ) {
    GOOD_WITH_REVIEW(
      title = R.string.review_thanks_for_feedback,
      text = R.string.review_we_are_continuously,
      icon = R.drawable.ic_happy,
      showButton = false
    ),
    GOOD_NO_REVIEW(
      title = R.string.review_glad_you_like_the_app,
      text = R.string.review_we_appreciate_review,
      icon = R.drawable.ic_happy,
      showButton = true
    ),
    BAD(
      title = R.string.review_sorry_to_hear_that,
      text = R.string.review_we_are_continuously,
      icon = R.drawable.ic_sad,
      showButton = false
    )
  }
}
