/*
 * Maps a repeating animator's value to one of four drawable slots on an ImageView. Each
 * constructor builds and starts the same animator at once. Every update callback reads the current
 * slot fields, so setImages only swaps ids. Detaching cancels the animator.
 */
package hu.belnenia.ats_ble.presentation.components

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import hu.belnenia.ats_ble.R

/**
 * Cycles through up to four drawables by looping an animator from 0 to 1 for as long as the view
 * is in its window.
 */
class ImageAnimationView : ImageView {
    /**
     * These are drawable ids for the four value bands and start at 0. A null slot makes its band
     * skip setImageResource, so the previous drawable stays on screen.
     */
    private var firstImage: Int? = 0
    private var secondImage: Int? = 0
    private var thirdImage: Int? = 0
    private var fourthImage: Int? = 0
    private var animator: ValueAnimator? = null

    constructor(context: Context) : super(context) {
        View.inflate(getContext(), R.layout.component_image_animation, null)
        ValueAnimator.ofFloat(0F, 1F).apply {
            addUpdateListener {
                val value = it.animatedValue as Float
                // The first true branch wins, so a value of 0.6 picks the second image and 0.9
                // picks the third. The bands split the animated value, not time: at linear pacing
                // over 2000 ms they would last about 600, 600, 600 and 200 ms, but ValueAnimator's
                // default accelerate-decelerate easing skews those shares. setImageResource runs
                // on every frame inside a band.
                when {
                    value < 0.3F && firstImage != null -> setImageResource(firstImage!!)
                    (value >= 0.3F && value <= 0.6F) && secondImage != null -> setImageResource(secondImage!!)
                    (value >= 0.6F && value <= 0.9F) && thirdImage != null -> setImageResource(thirdImage!!)
                    value > 0.9F && fourthImage != null -> setImageResource(fourthImage!!)
                }
            }
            duration = ANIMATION_TIME
            // Repeats from construction until the view leaves its window. Images set later through
            // setImages take effect on the next update.
            repeatCount = ValueAnimator.INFINITE
        }.also { animator = it }.start()
    }

    /**
     * The setup is the same as the one-argument constructor; attrs and defStyle go only to
     * ImageView.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        View.inflate(getContext(), R.layout.component_image_animation, null)
        ValueAnimator.ofFloat(0F, 1F).apply {
            addUpdateListener {
                val value = it.animatedValue as Float
                when {
                    value < 0.3F && firstImage != null -> setImageResource(firstImage!!)
                    (value >= 0.3F && value <= 0.6F) && secondImage != null -> setImageResource(secondImage!!)
                    (value >= 0.6F && value <= 0.9F) && thirdImage != null -> setImageResource(thirdImage!!)
                    value > 0.9F && fourthImage != null -> setImageResource(fourthImage!!)
                }
            }
            duration = ANIMATION_TIME
            repeatCount = ValueAnimator.INFINITE
        }.also { animator = it }.start()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(getContext(), R.layout.component_image_animation, null)
        ValueAnimator.ofFloat(0F, 1F).apply {
            addUpdateListener {
                val value = it.animatedValue as Float
                when {
                    value < 0.3F && firstImage != null -> setImageResource(firstImage!!)
                    (value >= 0.3F && value <= 0.6F) && secondImage != null -> setImageResource(secondImage!!)
                    (value >= 0.6F && value <= 0.9F) && thirdImage != null -> setImageResource(thirdImage!!)
                    value > 0.9F && fourthImage != null -> setImageResource(fourthImage!!)
                }
            }
            duration = ANIMATION_TIME
            repeatCount = ValueAnimator.INFINITE
        }.also { animator = it }.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling stops the update callbacks, so a detached view gets no more setImageResource
        // calls.
        animator?.cancel()
    }

    /**
     * This stores the ids only; a new image appears when the next update lands in that slot's
     * band.
     */
    fun setImages(firstImage: Int?, secondImage: Int?, thirdImage: Int?, fourthImage: Int?) {
        this.firstImage = firstImage
        this.secondImage = secondImage
        this.thirdImage = thirdImage
        this.fourthImage = fourthImage
    }

    companion object {
        /**
         * This is the length in milliseconds of one 0-to-1 sweep, so the four slots repeat every 2
         * seconds.
         */
        const val ANIMATION_TIME = 2000L
    }
}
