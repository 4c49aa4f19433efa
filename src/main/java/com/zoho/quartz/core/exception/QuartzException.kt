/*
 * Carries an ErrorCode; without a message, the code's name becomes the message.
 */
package com.zoho.quartz.core.exception

class QuartzException(val errorCode: ErrorCode, message: String? = null) :
    Exception(message ?: errorCode.name)
