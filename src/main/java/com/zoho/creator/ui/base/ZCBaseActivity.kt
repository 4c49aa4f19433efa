package com.zoho.creator.ui.base

import androidx.appcompat.app.AppCompatActivity

/** Base class of every screen of the app and of the form UI (an AppCompat activity). */
open class ZCBaseActivity : AppCompatActivity()
