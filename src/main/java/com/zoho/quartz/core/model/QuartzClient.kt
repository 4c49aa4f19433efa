package com.zoho.quartz.core.model

/** The host's workspace and department that reports go to. */
data class QuartzClient(val workspaceLinkName: String, val departmentLinkName: String)
