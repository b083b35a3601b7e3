/*
 * Returns the 12-hex-digit join code, upper-cased, when a value of at most 200 characters matches
 * the invitation URL exactly; otherwise null.
 */
package com.zaldevo.eronest

import java.util.Locale

object InvitationLinkRules {
    private val pattern = Regex(
        "^https://app\\.invitation\\.example/join#join=([A-Fa-f0-9]{12})$",
    )

    fun code(value: String?): String? {
        if (value == null || value.length > 200) {
            return null
        }

        return pattern.matchEntire(value)?.groupValues?.get(1)?.uppercase(Locale.ROOT)
    }
}
