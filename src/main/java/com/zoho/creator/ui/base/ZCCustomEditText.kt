package com.zoho.creator.ui.base

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/** Edit text of the base kit, used for every typed-in form field part. */
open class ZCCustomEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : EditText(context, attrs, defStyleAttr)
