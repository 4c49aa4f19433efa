/*
 * Urgency choices for an issue report; reordering the constants changes their ordinals.
 */
package com.welvivan.microonda.feedback

/** How urgent a reported issue is, in the order of the criticality menu. */
enum class IssueCriticality {
    NONE,
    JUST_FYI,
    NOTHING_URGENT,
    EMERGENCY
}
