/*
 * Gives a new random identifier as a UUID's text form.
 */
package com.midatec.whatsappstickers.utils

import java.util.UUID

object FileUtils {
    fun generateRandomIdentifier(): String = UUID.randomUUID().toString()
}
