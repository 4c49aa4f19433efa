/*
 * Holds the tasks that an action on one record returned; the list starts empty until it is filled.
 */
package com.zoho.creator.framework.model.components.report

import com.zoho.creator.framework.model.workflow.Task

/** The tasks an action left to carry out for one record. */
class RecordActionResult {
    var taskActions: List<Task> = ArrayList()
}
