/*
 * Holds one message with its sender, text, timestamp and optional sender icon.
 */
package eu.zalbero.telegrammessagepreview2

import android.graphics.drawable.Icon

class TelegramMessage(val sender: String, val message: String, val timestamp: Long, val icon: Icon? = null) {
    /**
     * Builds an empty sender and text with timestamp 0 and no icon, and empty() returns such a
     * message.
     */
    constructor() : this("", "", 0)

    companion object Factory {
        fun empty(): TelegramMessage {
            return TelegramMessage()
        }
    }
}
