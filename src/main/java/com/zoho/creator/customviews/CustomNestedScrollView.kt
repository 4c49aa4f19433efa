package com.zoho.creator.customviews

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

/** The form's scroll container (a NestedScrollView), holding the field layouts. */
open class CustomNestedScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : NestedScrollView(context, attrs, defStyleAttr)
