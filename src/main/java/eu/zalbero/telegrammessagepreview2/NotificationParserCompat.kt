/*
 * Reads the plain title, text and text-line extras on releases before N. It first passes the text
 * to TelegramWidgetService.updateMessageCount and then builds one of three shapes. A summary
 * titled "Telegram" becomes one conversation per text line, and other notifications with text
 * lines become one conversation. Anything else becomes a single message built from the title and
 * text.
 */
package eu.zalbero.telegrammessagepreview2

import android.app.Notification

object NotificationParserCompat {
    fun parse(notification: Notification): List<TelegramConversation> {
        val title =
            notification.extras?.getCharSequence("android.title")?.toString() ?: ""
        val text = notification.extras?.getCharSequence("android.text")?.toString() ?: ""
        // This runs on every call, before any shape is chosen.
        TelegramWidgetService.updateMessageCount(text)

        // The title must equal "Telegram" exactly, and any other title with text lines falls
        // through to the chat-view branch.
        if(notification.extras?.containsKey("android.textLines") == true && notification.extras?.getCharSequence(
                "android.title"
            )?.toString() == "Telegram"
        ) {
            // one conversation per text line
            val conversations = mutableListOf<TelegramConversation>()

            (notification.extras?.getCharSequenceArray("android.textLines")
                ?: arrayOf()).forEach {
                // Each line gets an empty title, an empty sender and timestamp 0, so the resulting
                // conversations differ only in their text.
                conversations.add(
                    TelegramConversation(
                        "",
                        listOf(TelegramMessage("", it.toString(), 0)),
                        isGroup = false,
                        intent = notification.contentIntent
                    )
                )
            }
            // An empty text-line array gives an empty list here.
            return conversations
        } else if(notification.extras?.containsKey("android.textLines") == true) {
            //chat view
            val msgs = (notification.extras?.getCharSequenceArray("android.textLines")
                ?: arrayOf()).map { TelegramMessage(title, it.toString(), 0) }
            // Every line is attributed to the title as its sender, with timestamp 0.
            return listOf(TelegramConversation(title, msgs, false, notification.contentIntent))
        } else {
            // single message from title and text
            return listOf(
                TelegramConversation(
                    notification.extras?.getCharSequence("android.title")
                        ?.toString() ?: "",
                    listOf(
                        TelegramMessage(
                            notification.extras?.getCharSequence("android.title")
                                ?.toString()
                                ?: "",
                            notification.extras?.getCharSequence("android.text")
                                ?.toString() ?: "",
                            notification.`when`
                        )
                    ),
                    false,
                    notification.contentIntent
                )
            )
        }
    }
}
