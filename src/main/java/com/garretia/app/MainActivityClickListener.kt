/*
 * Click listener that passes its shared flag, two text views, two views and the clicked view to
 * handleClick.
 */
package com.garretia.app

import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

class MainActivityClickListener(
    private val flag: Ref.BooleanRef,
    private val firstText: TextView,
    private val secondText: TextView,
    private val firstView: View,
    private val secondView: View
) : View.OnClickListener {
    override fun onClick(v: View) {
        handleClick(flag, firstText, secondText, firstView, secondView, v)
    }
}
