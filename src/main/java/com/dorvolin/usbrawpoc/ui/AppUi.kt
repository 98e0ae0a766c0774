/*
 * Converts dp to pixels and builds styled text views, rounded backgrounds and buttons from a
 * ThemePalette. window paints the system bars in the palette and keeps the root padded by a fixed
 * margin plus the system insets. Each call creates new views or drawables.
 */
package com.dorvolin.usbrawpoc.ui

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.TextView

/** Builds the few views every screen shares, so that the screens look alike. */
object AppUi {
    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, so 12 dp at density 2.75 gives
     * 33.0 + 0.5, which is 33.
     */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + 0.5f).toInt()

    fun text(context: Context, text: String, sizeSp: Float, color: Int) = TextView(context).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        setTextColor(color)
    }

    fun panel(context: Context, color: Int, radiusDp: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(context, radiusDp).toFloat()
    }

    /** A primary button is filled with the accent; pressed and disabled states each differ. */
    fun button(context: Context, text: String, colors: ThemePalette, primary: Boolean = false, onClick: () -> Unit) =
        Button(context).apply {
            this.text = text
            isAllCaps = false
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            val normal = if (primary) colors.accent else colors.button
            val pressed = if (primary) colors.accentPressed else colors.buttonPressed
            background = StateListDrawable().apply {
                // StateListDrawable uses the first state that matches, so disabled comes first and
                // the empty set last serves as the fallback. A disabled button therefore never
                // shows the pressed colour.
                addState(intArrayOf(-android.R.attr.state_enabled), panel(context, colors.buttonDisabled, 10))
                addState(intArrayOf(android.R.attr.state_pressed), panel(context, pressed, 10))
                addState(intArrayOf(), panel(context, normal, 10))
            }
            // Disabled text is muted. Otherwise a primary button uses onAccent and any other
            // button uses text.
            setTextColor(ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(colors.muted, if (primary) colors.onAccent else colors.text),
            ))
            setOnClickListener { onClick() }
        }

    /** Paints the system bars in the page colour and pads the page clear of them. */
    fun window(activity: Activity, root: View, colors: ThemePalette) {
        @Suppress("DEPRECATION")
        activity.window.statusBarColor = colors.bg
        @Suppress("DEPRECATION")
        activity.window.navigationBarColor = colors.bg
        val pad = dp(activity, 12)
        // Each dispatch sets padding from the margin and the current insets, replacing the
        // previous values rather than adding to them. The insets are returned unconsumed, so child
        // views still receive them.
        root.setOnApplyWindowInsetsListener { view, insets ->
            @Suppress("DEPRECATION")
            view.setPadding(pad + insets.systemWindowInsetLeft, pad + insets.systemWindowInsetTop,
                pad + insets.systemWindowInsetRight, pad + insets.systemWindowInsetBottom)
            insets
        }
        // This padding holds until the first insets arrive. requestApplyInsets asks the system to
        // dispatch them so the listener runs.
        root.setPadding(pad, pad, pad, pad)
        root.requestApplyInsets()
    }
}
