package com.zoho.quartz.core.model

/** A department of a workspace, with the keys the server gave for it. */
data class Product(
    val workspaceLinkName: String,
    val departmentLinkName: String,
    val workspaceKey: String,
    val departmentKey: String
)
