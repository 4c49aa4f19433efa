/*
 * The user's email, subject, description and attachments of an issue; attachments may be null.
 */
package com.zoho.quartz.core.model

data class IssueDetails(
    val email: String,
    val subject: String,
    val problemDescription: String,
    val attachments: List<FileInfo>?
)
