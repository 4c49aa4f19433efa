package com.zoho.quartz.editor.ui

import android.graphics.drawable.Drawable

/**
 * One entry of a toolbar properties page; tag identifies it to the click handler.
 */
internal sealed class Option(val label: String, val tag: Any?)

internal class DefaultOption(label: String, val icon: Drawable?, tag: Any? = null) : Option(label, tag)

internal class ColorOption(label: String, var color: Int, tag: Any? = null) : Option(label, tag)
