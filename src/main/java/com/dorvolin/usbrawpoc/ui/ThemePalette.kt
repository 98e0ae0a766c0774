/*
 * Supplies the fixed colours of the app's one dark theme. resolve ignores its context and builds
 * the same values on every call, so two results are equal as data class values.
 */
package com.dorvolin.usbrawpoc.ui

import android.content.Context

/** The app's colours: one dark theme, matching the scene colours HandView draws with. */
data class ThemePalette(
    val bg: Int,
    val text: Int,
    val muted: Int,
    val previewBg: Int,
    val button: Int,
    val buttonPressed: Int,
    val buttonDisabled: Int,
    val accent: Int,
    val accentPressed: Int,
    val onAccent: Int,
) {
    companion object {
        /**
         * Each colour is a packed 0xAARRGGBB literal; toInt keeps the bit pattern, so opaque
         * colours become negative Ints.
         */
        fun resolve(context: Context) = ThemePalette(
            bg = 0xFF0E161E.toInt(),
            text = 0xFFE3ECF3.toInt(),
            muted = 0xFF8FA2B3.toInt(),
            previewBg = 0xFF111C26.toInt(),
            button = 0xFF22313F.toInt(),
            buttonPressed = 0xFF2F4456.toInt(),
            buttonDisabled = 0xFF19232C.toInt(),
            accent = 0xFF2F7FB8.toInt(),
            accentPressed = 0xFF23628F.toInt(),
            onAccent = 0xFFFFFFFF.toInt(),
        )
    }
}
