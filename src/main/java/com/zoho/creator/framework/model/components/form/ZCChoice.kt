package com.zoho.creator.framework.model.components.form

/** One choice of a choice field: the key sent to the server and the value shown. */
class ZCChoice(val key: String, val value: String)
