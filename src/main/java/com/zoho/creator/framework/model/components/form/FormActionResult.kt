/*
 * Collects the outcome of a form action (status, error flag, messages, record ID, lookup choice,
 * payment details and workflow tasks) and converts it into a public ZCActionResult.
 * getAsZCActionResult copies the plain fields, then walks taskActions once: alert and field-alert
 * tasks append text to the status, a cancel task supplies an alternative status suffix, and
 * open-URL tasks go both into a RecordActionResult and into the result's open-URL list.
 */
package com.zoho.creator.framework.model.components.form

import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.report.RecordActionResult
import com.zoho.creator.framework.model.workflow.ActionCancelTask
import com.zoho.creator.framework.model.workflow.AlertTask
import com.zoho.creator.framework.model.workflow.FieldAlertTask
import com.zoho.creator.framework.model.workflow.OpenURLTask
import com.zoho.creator.framework.model.workflow.Task

/**
 * This class is used as intermediate to get Form Action result
 * and used to convert it as [ZCActionResult]
 */
internal class FormActionResult {

    /**
     * Task order here decides the order of appended status text and of collected URLs in both
     * openUrlList and getAsZCActionResult.
     */
    val taskActions: List<Task> = ArrayList(1)

    /**
     * Rebuilt on every read, holding the URL of each OpenURLTask in task order; other task types
     * are ignored.
     */
    val openUrlList: List<ZCOpenUrl>
        get() {
            val openUrlList = ArrayList<ZCOpenUrl>()
            taskActions.forEach { task ->
                if (task is OpenURLTask) {
                    openUrlList.add(task.zcOpenUrl)
                }
            }
            return openUrlList
        }

    var status: String = ""
    var isError: Boolean = false
    var mainErrorMessage: String = ""
    var successMessage: String = ""
    /**
     * -1 is the value kept when no record ID was set.
     */
    var successRecordID: Long = -1
    var successLookUpChoiceValue: ZCChoice? = null
    var paymentURL: String? = null
    var paymentErrorMessage: String? = null

    /**
     * Used to convert [FormActionResult] to [ZCActionResult]
     *
     * @see ZCActionResult
     */
    fun getAsZCActionResult(): ZCActionResult {
        val actionResult = ZCActionResult()
        actionResult.status = status
        actionResult.isError = isError
        actionResult.mainErrorMessage = mainErrorMessage
        actionResult.actionsSuccessMessage = successMessage
        actionResult.successRecordID = successRecordID
        actionResult.successLookUpChoiceValue = successLookUpChoiceValue
        actionResult.paymentURL = paymentURL
        actionResult.paymentErrorMessage = paymentErrorMessage

        // Stays true unless a non-empty alert or field-alert task appears; e.g. status "S" with
        // tasks [AlertTask("A","B"), ActionCancelTask("X")] ends as "S, A, B", dropping the cancel
        // text, while [ActionCancelTask("X")] alone gives "S, X".
        var onlyCancelActionRequested = true
        var alertMessage:String = ""
        var additionalStatus:String = ""
        var openUrlList:ArrayList<ZCOpenUrl>? = null
        val openUrlTask = ArrayList<Task>(1)
        taskActions.forEach { task ->
            when (task) {
                is AlertTask -> {
                    val messageList = task.messageList
                    if (messageList == null || messageList.isEmpty()) {
                        // Only skips this task; the loop continues with the next one.
                        return@forEach
                    }
                    onlyCancelActionRequested = false
                    alertMessage += ", " + messageList.joinToString(", ")
                }
                is FieldAlertTask -> {
                    val fieldAlertList = task.fieldAlertList
                    if (fieldAlertList == null || fieldAlertList.isEmpty()) {
                        return@forEach
                    }
                    onlyCancelActionRequested = false
                    // Each non-empty field-alert task replaces the map, so the last one wins.
                    actionResult.statelessFormErrorResponseHashMap =
                        task.fieldAlertList
                    // Each entry adds ", name*message", e.g. field "Email" with "Required" adds ",
                    // Email*Required".
                    task.fieldAlertList.forEach { (fieldName, errorMessage) ->
                        alertMessage += ", " + fieldName + "*" + errorMessage
                    }
                }
                is ActionCancelTask -> {
                    // Overwritten by each cancel task, so only the last is used; a null message
                    // still leaves ", ".
                    additionalStatus = ", ${task.message ?: ""}"
                }
                is OpenURLTask -> {
                    // The list is created lazily, so it stays null when no OpenURLTask is present.
                    if (openUrlList == null)
                        openUrlList = ArrayList()

                    openUrlTask.add(task)
                    openUrlList?.add(task.zcOpenUrl)
                }
            }
        }
        // A RecordActionResult is added even when there are no open-URL tasks, in which case its
        // task list is empty.
        val recordActionResult = RecordActionResult()
        recordActionResult.taskActions = openUrlTask
        actionResult.recordActionResults.add(recordActionResult)
        if(onlyCancelActionRequested) {
            actionResult.status = actionResult.status + additionalStatus
        }else{
            actionResult.status = actionResult.status + alertMessage
        }
        // Replaces the result's open-URL list; a null list leaves it empty.
        actionResult.addOpenUrlList(openUrlList)
        return actionResult
    }
}
