/*
 * A layout that sweeps a loader line horizontally across its width as a loading indicator. The
 * animator is built once, on the first measure, from the measured width and the duration
 * attribute; its listener shows the line when a run starts and hides it when the run ends. Callers
 * start a sweep with startAnimation, and markRestartPending asks a started animation to end at its
 * next repeat callback.
 */
package io.parking.core.ui.widgets

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.RelativeLayout
import com.passportparking.mobile.buffaloroam.R
import io.parking.core.Styleables

open class LoaderBar(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    //MARK - Props
    private var duration: Float = 1500f
    private lateinit var loaderView: View
    private var animator: ObjectAnimator? = null
    /**
     * Set only while the animator is started or running; read in onAnimationRepeat and cleared
     * when the animation ends.
     */
    private var restartPending: Boolean = false

    private val animatorListener = object: Animator.AnimatorListener{
        override fun onAnimationEnd(animation: Animator?) {
            loaderView.findViewById<ImageView>(R.id.loaderLine).visibility = View.INVISIBLE
            restartPending = false
        }

        override fun onAnimationRepeat(animation: Animator?) {
            if (restartPending) {
                animator?.end()
            }
        }

        override fun onAnimationCancel(animation: Animator?) {
        }

        override fun onAnimationStart(animation: Animator?) {
            loaderView.findViewById<ImageView>(R.id.loaderLine).visibility = View.VISIBLE
        }

    }

    //MARK - Setup & Layout

    init {
        // loaderView holds the view that inflate returns, which the listener and layoutLoaderLine
        // search for the loader line.
        loaderView = View.inflate(getContext(), R.layout.view_loader_bar, this.rootView as ViewGroup)
        val attributes = context.theme.obtainStyledAttributes(attrs, Styleables.LoaderBar, 0, 0)

        try {
            // The duration is in milliseconds and stays 1500 when the attribute is absent.
            duration = attributes.getFloat(0, duration)
        } finally {
            attributes?.recycle()
        }
    }

    private fun layoutLoaderLine(view: View?, width: Int) {
        val loaderLine: ImageView? = view?.findViewById(R.id.loaderLine)
        val lp = loaderLine?.layoutParams as RelativeLayout.LayoutParams
        // A negative margin of one width starts the line entirely to the left of the bar.
        lp.setMargins(-1 * width, 0, 0, 0)
        loaderLine.layoutParams = lp

        // For width 400 translationX runs from -800 to 1000; with the -400 margin the line goes
        // from 1200 px left of the bar to 600 px from its left edge, past the 400 px right edge.
        animator = ObjectAnimator.ofFloat(loaderLine, View.TRANSLATION_X, (-2 * width).toFloat(), (2.5 * width).toFloat())

        animator?.interpolator = AccelerateDecelerateInterpolator()
        animator?.duration = duration.toLong()
        // Auto-cancel makes starting this animator cancel any other running ObjectAnimator on the
        // same target and property.
        animator?.setAutoCancel(true)
        animator?.addListener(animatorListener)
    }

    //MARK - Android Layout
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)

        // Built only once, so later width changes keep the first measured width.
        if (animator == null) {
            layoutLoaderLine(loaderView, width)
        }
    }

    //MARK - Animation
    fun markRestartPending() {
        if (animator?.isStarted ?: false || animator?.isRunning ?: false) {
            restartPending = true
        }
    }

    fun startAnimation() {
        // Starts unless the animator is both started and running; before the first measure the
        // animator is null, so the call does nothing.
        if (!(animator?.isStarted?: false) || !(animator?.isRunning?: false)) {
            animator?.start()
        }
    }
}
