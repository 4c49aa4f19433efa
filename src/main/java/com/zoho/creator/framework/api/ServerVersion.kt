package com.zoho.creator.framework.api

/** Version of a server API, kept by the host app under a key (MobileInterface.get/storeServerVersion). */
data class ServerVersion(val version: String)
