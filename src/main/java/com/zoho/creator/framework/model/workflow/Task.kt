package com.zoho.creator.framework.model.workflow

import com.zoho.creator.framework.model.components.ZCOpenUrl

/** One instruction a form or record action sends back to the app. */
abstract class Task

/** Show these messages to the user. */
class AlertTask(val messageList: List<String>?) : Task()

/** Show an error message under each named field (field link name to message). */
class FieldAlertTask(val fieldAlertList: HashMap<String, String>) : Task()

/** The action was cancelled, with an optional reason. */
class ActionCancelTask(val message: String?) : Task()

/** Open a URL. */
class OpenURLTask(val zcOpenUrl: ZCOpenUrl) : Task()
