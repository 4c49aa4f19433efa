/*
 * Builds FormActionResult objects by hand and checks how getAsZCActionResult turns their task list
 * into a ZCActionResult. The result helper sets the status and appends tasks in the given order.
 * Each test then reads the joined status string, the field error map and the URL list.
 */
package com.zoho.creator.framework

import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.form.FormActionResult
import com.zoho.creator.framework.model.workflow.ActionCancelTask
import com.zoho.creator.framework.model.workflow.AlertTask
import com.zoho.creator.framework.model.workflow.FieldAlertTask
import com.zoho.creator.framework.model.workflow.OpenURLTask
import com.zoho.creator.framework.model.workflow.Task
import org.junit.Assert.assertEquals
import org.junit.Test

/** A form action's task list becomes the public ZCActionResult. */
class FormActionResultTest {

    /**
     * taskActions is exposed as a List, and the cast relies on the object behind it being mutable.
     */
    private fun result(status: String, vararg tasks: Task) = FormActionResult().apply {
        this.status = status
        // The parser fills the list the result exposes.
        (taskActions as MutableList<Task>).addAll(tasks)
    }

    @Test
    fun alertsJoinIntoStatusWithFieldErrorsAndUrls() {
        val url = ZCOpenUrl("https://example.org/next")
        val actionResult = result(
            "Failed",
            AlertTask(listOf("A", "B")),
            FieldAlertTask(hashMapOf("email" to "Invalid")),
            ActionCancelTask("ignored when an alert is shown"),
            OpenURLTask(url)
        ).getAsZCActionResult()

        // Status, then each alert message, then each field error as name*message, all joined by ",
        // ". The cancel message is left out because an alert with messages is present.
        assertEquals("Failed, A, B, email*Invalid", actionResult.status)
        assertEquals(mapOf("email" to "Invalid"), actionResult.statelessFormErrorResponseHashMap)
        assertEquals(listOf(url), actionResult.getOpenUrlList())
        // The four tasks end up as one record action result that holds a single task.
        assertEquals(1, actionResult.recordActionResults.size)
        assertEquals(1, actionResult.recordActionResults[0].taskActions.size)
    }

    @Test
    fun cancelOnlyAppendsTheCancelMessage() {
        // An alert with no messages adds nothing to the status, so only the cancel message follows
        // "Failed".
        val actionResult = result("Failed", AlertTask(emptyList()), ActionCancelTask("Stopped by rule"))
            .getAsZCActionResult()

        assertEquals("Failed, Stopped by rule", actionResult.status)
        assertEquals(emptyList<ZCOpenUrl>(), actionResult.getOpenUrlList())
    }
}
