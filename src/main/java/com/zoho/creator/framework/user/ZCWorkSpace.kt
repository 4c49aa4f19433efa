package com.zoho.creator.framework.user

/** A workspace the user can reach. */
data class ZCWorkSpace(val workSpaceId: String?, val name: String?)
