/*
 * Builds a dialog in code with an optional title, a scrollable message and a bottom row of two
 * buttons, all centred in this RelativeLayout. The constructor assembles the whole tree, then
 * applies a custom font to it. Button clicks go to whichever listener is set at that moment, so it
 * can be assigned after construction. Every size is a design value passed through getPx.
 */
package com.landaren.combo.views

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.torvinor.support.base.Icon
import com.torvinor.support.base.Text
import com.torvinor.support.base.UIConfigCenter
import com.torvinor.support.base.utils.StretchableDrawableUtils
import com.torvinor.support.base.view.MainStyleButton
import com.landaRen.support.utils.DrawableUtils
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.ScreenUtils
import com.landaren.combo.font.ComboFontManager
import com.landaren.combo.info.SDKInfo

/**
 * An empty titleText leaves out the title view. The children are then, in order, the optional
 * title, the scroll view and the button row.
 */
class TwoButtonCustomDialogLayout(
    context: Context,
    titleText: String,
    tipText: CharSequence,
    leftText: String,
    rightText: String
) : RelativeLayout(context) {

    /**
     * Read at click time, so both direct assignment from Java and setOnClickListener take effect
     * without rebuilding the view. Null makes both buttons do nothing.
     */
    @JvmField
    var listener: OnClickListener? = null

    init {
        // Only the message sits inside this scroll view, so long text scrolls while the title and
        // buttons stay in place. Its width is fixed at 490 design units.
        val scrollView = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            layoutParams = RelativeLayout.LayoutParams(getPx(490), RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
        }
        // The vertical card that holds every part of the dialog, with 40 units of padding on each
        // side over a nine-patch background.
        val dialogLayout = LinearLayout(context).apply {
            id = R.id.layout_oversea_two_bt_title_dialog
            orientation = LinearLayout.VERTICAL
            setPadding(getPx(40), getPx(40), getPx(40), getPx(40))
            layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            background = DrawableUtils.createNinePatch(context, Icon.getIcon("sdk/img/m_alert_bg_secondary_default.png"))
        }
        if (titleText.isNotEmpty()) {
            val title = createTitle(context, titleText).apply {
                id = R.id.text_oversea_two_bt_title
            }
            dialogLayout.addView(title)
        }
        val tip = createTip(context, tipText).apply {
            id = R.id.text_oversea_two_bt_content
        }
        scrollView.addView(tip as View)
        dialogLayout.addView(scrollView)
        dialogLayout.addView(createBottomView(context, leftText, rightText))
        addView(dialogLayout)
        // The font is applied only after every child has been added, so it reaches the whole
        // finished tree.
        val fontFullPath = ComboFontManager.getFontEntirePath(context)
        // With an empty font path the default typeface stays.
        if (!TextUtils.isEmpty(fontFullPath)) {
            try {
                ComboFontManager.applyFont(
                    this,
                    fontFullPath,
                    ComboFontManager.createTypeface(getContext())
                )
            } catch (e: Exception) {
                // Any failure while loading or applying the font is only logged, and the dialog
                // still shows with the default font.
                LogUtils.d(e.message);
            }
        }
    }

    /**
     * Caps the title at two lines and 520 units wide, cutting it off with an ellipsis at the end.
     */
    private fun createTitle(context: Context, titleText: String): TextView {
        return TextView(context).apply {
            setText(titleText)
            maxWidth = getPx(520)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(UIConfigCenter.Colors.TITLE_TEXT)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(Text.SIZE_32).toFloat())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.START
            }
        }
    }

    private fun createTip(context: Context, tipText: CharSequence): TextView {
        return TextView(context).apply {
            setText(tipText)
            // Line spacing multiplier: 1.3 when needMoreSpace is true, otherwise 1.2.
            setLineSpacing(0F, if (needMoreSpace()) 1.3F else 1.2F)
            setTextColor(UIConfigCenter.Colors.SUBTITLE_TEXT)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(Text.SIZE_24).toFloat())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = getPx(20)
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
    }

    /**
     * Returns true only when SDKInfo.isNap is set and the caller language, lowercased, is "ko" or
     * "ko-kr". For example, "KO-KR" becomes "ko-kr" and matches. Any throwable while reading the
     * values gives false.
     */
    private fun needMoreSpace(): Boolean {
        try {
            val isKr =
                TextUtils.equals(SDKInfo.callerInfo.language.lowercase(), "ko") || TextUtils.equals(SDKInfo.callerInfo.language.lowercase(), "ko-kr")
            if (SDKInfo.isNap) {
                return isKr
            }
        } catch (ignored: Throwable) {
        }
        return false;
    }

    /**
     * cancelText becomes the left button and confirmText the right one. The row is full width and
     * 80 units high, with a 40-unit gap above it.
     */
    private fun createBottomView(
        context: Context,
        cancelText: String,
        confirmText: String
    ): RelativeLayout {
        return RelativeLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, getPx(80)
            ).apply {
                topMargin = getPx(40)
            }

            // Fixed at 230 units wide and pinned to the left edge. The space between the two
            // buttons is whatever width the card has left over.
            addView(Button(context).apply {
                id = R.id.button_oversea_two_bt_cancel
                layoutParams = RelativeLayout.LayoutParams(getPx(230), RelativeLayout.LayoutParams.MATCH_PARENT).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                }
                setText(cancelText)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(Text.SIZE_28).toFloat())
                setTextColor(UIConfigCenter.Colors.BTN_TEXT_SECONDARY)
                // With no padding the label can use the full 80-unit height.
                setPadding(0, 0, 0, 0)
                setOnClickListener {
                    this@TwoButtonCustomDialogLayout.listener?.onLeftButtonClick()
                }
                // A selector that pairs the default and pressed nine-patch images, each built for
                // the 80-unit height.
                setBackgroundDrawable(
                    DrawableUtils.newSelector(
                        StretchableDrawableUtils.createNinePatch(context,
                            Icon.getIcon("sdk/img/m_btn_secondary_default.png"),
                            getPx(80)),
                        StretchableDrawableUtils.createNinePatch(context,
                            Icon.getIcon("sdk/img/m_btn_secondary_pressed.png"),
                            getPx(80))
                    ))
                // Turns off the platform's press elevation animation, so only the background
                // selector shows that the button is pressed.
                stateListAnimator = null
            })

            addView(MainStyleButton(context).apply {
                id = R.id.button_oversea_two_bt_confirm
                layoutParams = RelativeLayout.LayoutParams(getPx(230), RelativeLayout.LayoutParams.MATCH_PARENT).apply {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
                setText(confirmText)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(Text.SIZE_28).toFloat())
                setTextColor(UIConfigCenter.Colors.BTN_TEXT_PRIMARY)
                setOnClickListener {
                    this@TwoButtonCustomDialogLayout.listener?.onRightButtonClick()
                }
                // When SDKInfo.isNap is set, the label turns dark on press and white on release.
                // Because the touch listener returns false, the click listener still fires.
                if (SDKInfo.isNap) {
                    setOnTouchListener { view, motionEvent ->
                        when (motionEvent.action) {
                            MotionEvent.ACTION_DOWN -> {
                                (view as Button).setTextColor(Color.parseColor("#333333"))
                            }
                            MotionEvent.ACTION_UP -> {
                                (view as Button).setTextColor(Color.WHITE)
                            }
                        }
                        false
                    }
                }
            })
        }
    }

    /**
     * Converts a design value to device pixels through ScreenUtils. Every size in this layout goes
     * through here.
     */
    private fun getPx(px: Int): Int {
        return ScreenUtils.getDesignPx(context, px);
    }

    /**
     * An overload that takes this class's own interface. It does not register a View click
     * listener on the layout itself.
     */
    fun setOnClickListener(listener: OnClickListener?) {
        this.listener = listener
    }

    /**
     * Left and right refer to the button positions set in createBottomView.
     */
    interface OnClickListener {
        fun onLeftButtonClick()

        fun onRightButtonClick()
    }
}
