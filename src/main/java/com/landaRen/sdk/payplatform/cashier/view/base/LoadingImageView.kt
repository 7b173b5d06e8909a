/*
 * An ImageView that can spin in place as a loading indicator. The init block builds one endlessly
 * repeating, constant-speed animator that turns rotation from 0 to 360 degrees. tryStartRotate and
 * tryPauseRotate check the animatorRunning flag, so repeated calls to either one do nothing until
 * the other has run. Pausing also puts the view back upright.
 */
package com.landaren.sdk.payplatform.cashier.view.base

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator

import androidx.appcompat.widget.AppCompatImageView

class LoadingImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * 加载中提示图标的动画器
     */
    private var rotateAnimator: ObjectAnimator? = null

    /**
     * Holds this view's own idea of whether it is spinning. Only the two try methods change it,
     * and they read it instead of asking the animator.
     */
    private var animatorRunning: Boolean = false

    init {
        rotateAnimator =
                ObjectAnimator.ofFloat(this, "rotation", 0f, 360f).apply {
                    // One full turn takes this many milliseconds, so the default of 1000 means one
                    // turn per second. The linear interpolator keeps the speed even through each
                    // turn.
                    duration = 1000L // 每次转速一样
                    repeatCount = ValueAnimator.INFINITE
                    interpolator = LinearInterpolator()
                    addUpdateListener {
                        rotation = it.animatedValue as Float
                    }
                }
    }

    /**
     * 转动
     */
    fun tryStartRotate() {
        // 转动
        if (!animatorRunning) {
            rotateAnimator?.run {
                start()
                animatorRunning = true
            }
        }
    }

    /**
     * 停止转动
     */
    fun tryPauseRotate() {
        // 停止转动
        if (animatorRunning) {
            rotateAnimator?.run {
                pause()
                // Once paused, the view is set back to 0 degrees rather than left at whatever
                // angle the pause caught.
                rotation = 0f
                animatorRunning = false
            }
        }
    }

    /**
     *  是否在执行动画中
     */
    fun isAnimatorRunning():Boolean{
        return animatorRunning
    }

    /**
     * 设置动画时长
     */
    fun setRotationDuration(duration: Long) {
        // The value is the time for one 360 degree turn, in milliseconds.
        rotateAnimator?.run {
            // 转动一圈的时长
            this.duration = duration
        }
    }
}
