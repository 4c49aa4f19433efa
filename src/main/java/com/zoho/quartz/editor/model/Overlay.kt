/*
 * Sealed base for overlays: each has a shape and is Parcelable.
 */
package com.zoho.quartz.editor.model

import android.os.Parcelable

sealed class Overlay(open val shape: Shape) : Parcelable
