/*
 * Decides whether a push notice is shown: only when every flag is true and the registration
 * expires strictly after now.
 */
package com.zaldevo.eronest

internal object PushNoticeRules {
    fun shouldShow(
        announcement: Boolean,
        notificationPayload: Boolean,
        enabled: Boolean,
        registrationExpires: Long,
        now: Long,
        permission: Boolean,
        channelAllowed: Boolean,
    ): Boolean =
        announcement && notificationPayload && enabled && registrationExpires > now &&
            permission && channelAllowed
}
