/*
 * Turns a posted notification's extras into a list of TelegramConversation values. On API N and
 * later it reads the messaging-style extras: a title taken from the conversation title or the
 * plain title, a group flag, and one TelegramMessage per message bundle that has both a sender and
 * text. Older releases are handed to NotificationParserCompat. A notification without extras
 * yields one empty conversation, and any exception while reading the N-and-later extras is printed
 * and gives an empty list.
 */
package eu.zalbero.telegrammessagepreview2

import android.app.Notification
import android.app.Person
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle

object NotificationParser {
    fun parse(notification: Notification): List<TelegramConversation> {
        val extra = notification.extras
        if(extra != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    val conversationTitle = extra.getCharSequence("android.conversationTitle", "").toString()
                    val notificationTitle = extra.getCharSequence("android.title", "").toString()
                    // A non-empty conversation title wins: conversation title "Family" with plain
                    // title "Alice" gives "Family".
                    val title = if(conversationTitle == "") notificationTitle else conversationTitle
                    val isGroup = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        try {
                            // From P on, the group flag is read directly, and a value that fails
                            // the Boolean cast counts as not a group.
                            extra.getSerializable("android.isGroupConversation") as Boolean
                        } catch(e: ClassCastException) {
                            false //fallback
                        }
                    } else {
                        // every later message has the same sender as the first one
                        val sameSender = run {
                            val messageBundles =
                                extra.getParcelableArray("android.messages")?.filterIsInstance<Bundle>()
                            // When there are no message bundles, the conversation counts as having
                            // a single sender.
                            if(messageBundles == null || messageBundles.isEmpty()) {
                                true
                            } else {
                                val firstSender = messageBundles[0].getCharSequence("sender", "")
                                // The first sender is compared against every later one.
                                messageBundles.drop(1).all {
                                    it.getCharSequence("sender", "") == firstSender
                                }
                            }
                        }
                        // Before P only a conversation with a conversation title can be a group: it
                        // is one if the senders differ or that title differs from the plain title.
                        conversationTitle != "" && (!sameSender || conversationTitle != notificationTitle)
                    }
                    val msgs = ArrayList<TelegramMessage>()
                    // Ends up holding the icon of the last message whose sender Person has one,
                    // and that icon becomes the conversation icon.
                    var icon: Icon? = null
                    extra.getParcelableArray("android.messages")?.filterIsInstance<Bundle>()
                        ?.forEach {
                            val sender = it.getCharSequence("sender")?.toString()
                            // A bundle without a sender is skipped entirely and cannot supply the
                            // icon.
                            if(sender != null) {
                                val msg = it.getCharSequence("text")?.toString()
                                val senderIcon: Icon? =
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                        it.getParcelable<Person>("sender_person")?.icon
                                    } else {
                                        null
                                    }
                                if(senderIcon != null) icon = senderIcon
                                // A message with a sender but no text can still set the icon but
                                // adds no message.
                                if(msg != null) {
                                    try {
                                        // The "time" entry is cast to Long, and if that cast fails
                                        // the message is kept with timestamp 0 instead.
                                        msgs += TelegramMessage(
                                            sender,
                                            msg,
                                            it.getSerializable("time") as Long,
                                            senderIcon
                                        )
                                    } catch(e: ClassCastException) {
                                        msgs += TelegramMessage(sender, msg, 0, senderIcon)
                                    }
                                }
                            }
                        }
                    // On success there is exactly one conversation, even when no messages were
                    // collected.
                    return listOf(
                        TelegramConversation(
                            title,
                            msgs,
                            isGroup,
                            notification.contentIntent,
                            icon
                        )
                    )
                } catch(e: Exception) {
                    e.printStackTrace()
                }
                // Reached only after an exception, because the try block returns above.
                return listOf()
            } else { //go back to compat version
                return NotificationParserCompat.parse(notification)
            }
        } else {
            // Without extras there is one conversation with an empty title and no messages,
            // keeping only the tap intent.
            return listOf(TelegramConversation("", listOf(), false, notification.contentIntent))
        }
    }
}
