/*
 * Creates a fresh Throttler, constructed with 150, every time it is invoked.
 */
package com.zoho.quartz.editor.ui

import com.zoho.quartz.util.Throttler

internal object SeekThrottlerProvider : Function0<Throttler> {
    override fun invoke(): Throttler {
        return Throttler(150)
    }

}
