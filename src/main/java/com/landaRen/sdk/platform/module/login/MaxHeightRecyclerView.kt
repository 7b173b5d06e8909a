package com.landaRen.sdk.platform.module.login

import android.content.Context
import android.view.View.MeasureSpec
import androidx.recyclerview.widget.RecyclerView

/** A list that grows with its rows up to maxHeight, then scrolls. */
class MaxHeightRecyclerView(context: Context, private val maxHeight: Int) : RecyclerView(context) {
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST))
    }
}
