package com.garretia.app

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Switches a pair of tabs: the clicked label is styled as selected and its panel shown, the other
 * hidden. flag holds whether the first of the pair is selected.
 */
fun handleClick(
    flag: Ref.BooleanRef,
    firstText: TextView,
    secondText: TextView,
    firstView: View,
    secondView: View,
    v: View
) {
    flag.element = v === firstText
    val (selected, other) = if (flag.element) firstText to secondText else secondText to firstText
    selected.setTextColor(0xFF222222.toInt())
    selected.setTypeface(null, Typeface.BOLD)
    other.setTextColor(0xFF999999.toInt())
    other.setTypeface(null, Typeface.NORMAL)
    firstView.visibility = if (flag.element) View.VISIBLE else View.GONE
    secondView.visibility = if (flag.element) View.GONE else View.VISIBLE
}
