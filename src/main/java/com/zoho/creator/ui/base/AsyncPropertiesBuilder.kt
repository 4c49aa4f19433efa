package com.zoho.creator.ui.base

/** Builds the [AsyncProperties] of one call: `asyncProperties { setProgressbarId(id) }`. */
fun asyncProperties(block: AsyncProperties.() -> Unit): AsyncProperties = AsyncProperties().apply(block)
