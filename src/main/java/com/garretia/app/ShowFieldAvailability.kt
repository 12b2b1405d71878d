/*
 * Sets a status label's text and colour to show whether a value is available.
 */
package com.garretia.app

import android.widget.TextView

internal fun MainActivity.showFieldAvailability(statusView: TextView, available: Boolean) {
    statusView.text = if (available) "可用" else "已被使用"
    statusView.setTextColor(if (available) 0xFF27AE60.toInt() else 0xFFE74C3C.toInt())
}
