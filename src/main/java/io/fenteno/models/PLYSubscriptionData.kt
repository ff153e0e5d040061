package io.fenteno.models

import android.content.Context
import android.text.format.DateFormat
import java.util.Date

/**
 * renewalDate is in milliseconds since the epoch.
 */
data class PLYSubscriptionData(val storeType: PLYStoreType, val renewalDate: Long? = null) {
    /** The renewal date in the device's date format, or null without one. */
    fun getFormattedRenewalDate(context: Context): String? =
        renewalDate?.let { DateFormat.getDateFormat(context).format(Date(it)) }
}
