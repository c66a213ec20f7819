package eu.zalbero.telegrammessagepreview2

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import java.util.Date

class TelegramWidgetService : RemoteViewsService() {

    companion object {
        /**
         * Shared by every widget factory; filled by updateConversations and read on each row
         * request.
         */
        var conversations: ArrayList<TelegramConversation> = ArrayList()
        var messageCount: String = ""

        fun updateConversations(list: List<TelegramConversation>) {
            // The list is replaced under the same lock NotificationListener uses for posting
            // updates, which the rows also read it under.
            synchronized(NotificationListener.postUpdateThreadLock) {
                conversations.clear()
                conversations.addAll(list)
            }
        }

        fun updateMessageCount(text: String) {
            messageCount = text
        }

        fun shortMessageCount(): String {
            return "${parseFromCount().first} in ${parseFromCount().second}"
        }

        fun veryShortMessageCount(): String {
            return "${parseFromCount().first}"
        }

        /**
         * With no conversations every type yields an empty string, whatever the count text says.
         */
        fun shortMessageCount(type: MessageType): String = if (conversations.size > 0)
            when (type) {
                MessageType.FULL -> shortMessageCount()
                MessageType.MESSAGES -> parseFromCount().first.toString()
                MessageType.CHATS -> parseFromCount().second.toString()
                MessageType.NOTHING -> ""
            }
        else ""

        /**
         * True only when the count text held non-zero numbers and they disagree with the messages
         * held, e.g. text reports 7 but conversations hold 5.
         */
        fun isMissingMessages(): Boolean {
            val quantities = parseFromCount()
            val totalMessages = quantities.first
            val totalChats = quantities.second

            val actualTotalMessages = conversations.map { it.messages.size }.sum()

            return (totalMessages != 0 && totalChats != 0 && actualTotalMessages != totalMessages)
        }

        // The largest number in the count text is the message total, the smallest the chat total
        private fun parseFromCount(): Pair<Int, Int> {
            // Digit runs too long for an Int count as 0. For "5 messages from 2 chats" this gives
            // (5, 2); "3 new messages" gives (3, 1); text without digits gives (0, 0).
            val quantities = Regex("(\\d+)").findAll(messageCount).map { it.value.toIntOrNull() ?: 0 }
            val totalMessages = quantities.maxOrNull() ?: 0
            val totalChats = if (quantities.count() == 1) 1 else quantities.minOrNull() ?: 0
            return Pair(totalMessages, totalChats)
        }
    }

    override fun onGetViewFactory(intent: Intent?): RemoteViewsFactory {
        return TelegramWidgetViewFactory(this.applicationContext, intent)
    }

    class TelegramWidgetViewFactory(val context: Context, val intent: Intent?) : RemoteViewsFactory {
        /**
         * Falls back to INVALID_APPWIDGET_ID when the intent or its extra is absent.
         */
        val widgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID

        override fun onCreate() {}

        override fun onDataSetChanged() {}

        override fun onDestroy() {}

        override fun getCount(): Int {
            // One extra trailing "More..." row is added when messages are missing.
            synchronized(NotificationListener.postUpdateThreadLock) {
                return conversations.size + if (isMissingMessages()) 1 else 0
            }
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun getViewAt(position: Int): RemoteViews? {
            synchronized(NotificationListener.postUpdateThreadLock) {
                if (position >= count) {
                    return loadingView
                }
                // The row just past the conversations is the "More..." row, which opens Telegram
                // itself.
                return if (position >= conversations.size) {
                    if (!isMissingMessages())
                        loadingView
                    else {
                        messageView(
                            "More...",
                            "",
                            "Some messages may not be visible",
                            PendingIntent.getActivity(
                                context,
                                0,
                                context.packageManager.getLaunchIntentForPackage("org.telegram.messenger"),
                                PendingIntent.FLAG_IMMUTABLE
                            )
                        )
                    }
                } else {
                    val conversation = conversations[position]
                    // A latest of 0 shows no time; otherwise it uses the device's time format.
                    val timestampStr = if (conversation.getLatest() != 0L) {
                        val timeFormat = DateFormat.getTimeFormat(context)
                        timeFormat.format(Date(conversation.getLatest()))
                    } else ""
                    if (conversation.isGroup) {
                        val title = conversation.title
                        var msg = ""
                        for (m in conversation.messages) {
                            // Messages without a sender are shown without a "name: " prefix.
                            if (m.sender == "") {
                                msg += "\n"
                            } else {
                                msg += "\n${m.sender}: "
                            }
                            msg += m.message
                        }
                        // Drops the newline added before the first message.
                        msg = msg.drop(1)
                        messageView(title, timestampStr, msg, conversation.intent)
                    } else {
                        if (conversation.messages.isNotEmpty()) {
                            // A private chat is titled by its first sender, or by the conversation
                            // title if that is empty.
                            var title = conversation.messages[0].sender
                            if (title == "") {
                                title = conversation.title
                            }
                            var msg = ""
                            for (m in conversation.messages)
                                msg += "\n${m.message}"
                            msg = msg.substring(1)
                            messageView(title, timestampStr, msg, conversation.intent)
                        } else messageView("<NO MESSAGES>", "<NO MESSAGES>", "<NO MESSAGES>", null)
                    }
                }
            }
        }

        override fun getLoadingView(): RemoteViews? {
            return messageView("", "", "Loading...", null)
        }

        override fun getViewTypeCount(): Int {
            // One type per layout: light and dark.
            return 2
        }

        override fun getItemId(position: Int): Long {
            // Ids are positions, so they shift as conversations change; hence hasStableIds is
            // false.
            return position.toLong()
        }

        private fun messageView(
            username: String,
            datetime: String,
            message: String,
            intent: PendingIntent?
        ): RemoteViews {
            // With no config for this widget the dark layout is used.
            val widgetConfig = TelegramWidget.widgetConfigs[widgetId]
            val lightTheme = widgetConfig?.lightTheme ?: false

            val mainView = RemoteViews(
                context.packageName,
                if (lightTheme) R.layout.widget_content_prototype_light
                else R.layout.widget_content_prototype
            )
            mainView.setTextViewText(R.id.username, username)
            mainView.setTextViewText(R.id.datetime, datetime)
            // The title bar is hidden only when both texts are empty, as in the loading view.
            if (datetime == "" && username == "") {
                mainView.setViewVisibility(R.id.message_title_bar, View.GONE)
            } else {
                mainView.setViewVisibility(R.id.message_title_bar, View.VISIBLE)
            }
            mainView.setTextViewText(R.id.message, message)
            if (intent != null) {
                val fillInIntent = Intent()
                val extras = Bundle()
                extras.putParcelable("INTENT", intent)
                fillInIntent.putExtras(extras)
                // The fill-in intent is merged with the collection's click template, carrying the
                // row's PendingIntent under "INTENT".
                mainView.setOnClickFillInIntent(R.id.widget_content_prototype, fillInIntent)
            }
            return mainView
        }
    }
}
