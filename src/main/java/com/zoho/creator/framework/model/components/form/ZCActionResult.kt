/*
 * Holds the outcome of a form or custom action for callers: error flag, status and messages,
 * record ID and lookup choice, payment details, per-record results, connection tasks, open-URL
 * settings, field error messages, and private lists of info values and open URLs. The private
 * lists are reached only through the getters and add methods, and the list-taking adders first
 * replace the stored list, so each such call discards earlier entries.
 */
package com.zoho.creator.framework.model.components.form

import com.zoho.creator.framework.model.components.ZCOpenUrl
import com.zoho.creator.framework.model.components.report.RecordActionResult
import com.zoho.creator.framework.model.workflow.Task

class ZCActionResult {
    var recordActionResults: MutableList<RecordActionResult> =
        ArrayList(1)
    var connectionsTaskActions: ArrayList<Task>? = null
    var isError: Boolean = false
    var successLookUpChoiceValue: ZCChoice? = null
    var successRecordID: Long = -1
    var status: String = ""
    var mainErrorMessage: String = ""
    var successMessage: String = ""
    var openUrlValue: String = ""
    var openUrlWindowType: ZCOpenUrl.WindowType = ZCOpenUrl.WindowType.NEW_WINDOW
    var openUrlIframeName: String = ""
    var paymentURL: String? = null
    var paymentErrorMessage: String? = null
    private var infoValues: MutableList<String> = ArrayList()
    private var openUrlList: MutableList<ZCOpenUrl> = ArrayList()
    var statelessFormErrorResponseHashMap: HashMap<String, String> = HashMap()
    var actionsSuccessMessage: String = ""

    fun setOpenUrlValueForCustomAction(openURLValue: String) {
        this.openUrlValue = openURLValue
    }

    fun getOpenURLValueForCustomAction(): String {
        return this.openUrlValue
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    fun getInfoValues(): List<String> {
        return this.infoValues
    }

    /**
     * A null value is stored as an empty string, so the list gains one entry per call.
     */
    fun addInfoValue(value: String?) {
        this.infoValues.add(value ?: "")
    }

    /**
     * Returns the internal mutable list, so a caller's changes alter this result.
     */
    fun getOpenUrlList(): MutableList<ZCOpenUrl> {
        return this.openUrlList
    }

    /**
     * A null argument leaves the list empty rather than keeping old entries.
     */
    fun addOpenUrlList(openUrls: List<ZCOpenUrl>?) {
        this.openUrlList = ArrayList()
        if (openUrls != null) {
            val size = openUrls.size
            for (i in 0 until size) {
                addOpenUrl(openUrls[i])
            }
        }
    }

    fun addInfoValueList(infoValues: List<String>?) {
        this.infoValues = ArrayList()
        if (infoValues != null) {
            for (value in infoValues) {
                addInfoValue(value)
            }
        }
    }


    fun addOpenUrl(zcOpenUrl: ZCOpenUrl) {
        this.openUrlList.add(zcOpenUrl)
    }
}
