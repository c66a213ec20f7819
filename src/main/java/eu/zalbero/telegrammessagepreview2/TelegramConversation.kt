/*
 * Holds one chat's title, messages, group flag, tap intent and optional icon.
 */
package eu.zalbero.telegrammessagepreview2

import android.app.PendingIntent
import android.graphics.drawable.Icon

class TelegramConversation(val title: String, val messages: List<TelegramMessage>, val isGroup: Boolean, val intent: PendingIntent, val icon: Icon? = null) {
    fun getLatest(): Long {
        // Gives the largest message timestamp, or 0 when there are no messages.
        return messages.maxByOrNull { it.timestamp }?.timestamp ?: 0
    }
}
