package com.zoho.quartz.core.model

/** The signed-in user of the host, if known. */
data class UserInfo(val email: String)
