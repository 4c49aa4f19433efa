/*
 * Adds one stored text property to the report record value, for records kept on the device.
 */
package com.zoho.creator.framework.model.offline

import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCRecordValue

/** A report record value stored on the device; an image may carry its annotations as JSON. */
class OfflineRecordValue(field: ZCColumn) : ZCRecordValue(field) {
    /**
     * Starts empty; an image without annotations keeps "".
     */
    var annotateJson: String = ""
}
