/*
 * Chooses which hook launchFeedbackSubmission calls and whether a criticality line is written.
 */
package com.welvivan.microonda.feedback

/** What the feedback form sends: an issue report (tab 0) or general feedback (tab 1). */
enum class FeedbackType {
    ISSUE_REPORT,
    USER_FEEDBACK
}
