/*
 * Builds the back button in code as a horizontal LinearLayout holding an icon and a label. Every
 * touch goes two ways. Raw down, up and cancel go straight to IFloatViewEvent, then the same event
 * goes to a GestureDetector that turns it into a tap or a leftward fling. Sizes are derived from
 * one padding unit of 8dp, and colours that are missing or unreadable fall back to defaults.
 */
package com.landaren.sdk.hoyolink.internal.floatview.view

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.landaren.sdk.hoyolink.R
import kotlin.math.abs

/**
 * The floating back button: a round arrow and the button's text on a rounded background, at the
 * screen's left edge. A tap jumps back; a swipe to the left hides it.
 */
@SuppressLint("ViewConstructor", "ClickableViewAccessibility")
internal class FloatViewAbove13(
    activity: Activity,
    buttonText: String,
    buttonBGColor: String?,
    buttonTextColor: String?,
    private val event: IFloatViewEvent
) : LinearLayout(activity) {
    private var activity: Activity = activity

    private val detector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true for the down makes the touch listener consume it, so this view receives
        // the rest of the gesture and taps and flings can be seen.
        override fun onDown(e: MotionEvent) = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            event.onSingleTap()
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Only a fling that is more leftward than vertical hides the button. For example, vx
            // -800 with vy 300 hides it, while vx -300 with vy 800 does not.
            if (velocityX < 0 && abs(velocityX) > abs(velocityY)) event.onScrollHide()
            return true
        }
    })

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // On a screen of density 2.75 this is 22 px. That gives padding 22/11/44/11, a corner
        // radius of 66 and a 66×66 icon.
        val pad = (8 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad * 2, pad / 2)
        background = GradientDrawable().apply {
            cornerRadius = pad * 3f
            // A null or unparsable colour gives semi-transparent black.
            setColor(parse(buttonBGColor, Color.parseColor("#CC000000")))
        }
        addView(ImageView(activity).apply { setImageResource(R.drawable.hoyolink_arrow_back_round) },
            LayoutParams(pad * 3, pad * 3))
        addView(TextView(activity).apply {
            text = buttonText
            setTextColor(parse(buttonTextColor, Color.WHITE))
            setPadding(pad, 0, 0, 0)
        })
        // Places the button 120dp below its parent's top; with density 2 that is 240 px.
        y = 120 * resources.displayMetrics.density
        setOnTouchListener { _, motion ->
            when (motion.actionMasked) {
                // The raw event is sent before the detector sees it, so onTouchDown precedes any
                // onSingleTap.
                MotionEvent.ACTION_DOWN -> event.onTouchDown()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> event.onTouchUp()
            }
            // The listener returns the detector's result, which is true for every down because of
            // onDown.
            detector.onTouchEvent(motion)
        }
    }

    /** The button moves to another activity's screen. */
    fun updateActivity(activity: Activity) {
        // Only this field changes; the view's own context stays the activity it was built with.
        this.activity = activity
    }

    /**
     * Color.parseColor throws on bad text, and runCatching turns that into the default.
     */
    private fun parse(color: String?, default: Int) = color?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: default
}
