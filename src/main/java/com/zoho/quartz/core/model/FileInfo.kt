package com.zoho.quartz.core.model

import android.net.Uri

/** An attachment picked on the form; [size] is already formatted for display. */
data class FileInfo(val name: String, val size: String, val uri: Uri)
