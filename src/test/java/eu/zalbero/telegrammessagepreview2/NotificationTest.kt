/*
 * Tests the Telegram notification pipeline under Robolectric. NotificationListener services are
 * given fake active notifications, and NotificationParser and NotificationParserCompat are fed
 * hand-built extras. The results are read back from TelegramWidgetService's shared conversations
 * list and messageCount text. Those two are static state shared by every test, so each test starts
 * from the reset in the @Before method. One helper builds a real MessagingStyle notification and
 * another builds a bare Notification whose extras are filled key by key, so both the modern and
 * the compat parse paths can be reached. The last tests call the count formatting and bundle
 * description helpers directly.
 */
package eu.zalbero.telegrammessagepreview2

import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A single immutable activity PendingIntent, reused as the content intent of every
     * notification the helpers build.
     */
    private val intent = PendingIntent.getActivity(context, 0, Intent("open"), PendingIntent.FLAG_IMMUTABLE)

    @Before
    fun reset() {
        // Both values are static on TelegramWidgetService. Without this reset, conversations
        // parsed in an earlier test would show up in titles() here.
        TelegramWidgetService.conversations.clear()
        TelegramWidgetService.messageCount = ""
    }

    /**
     * Builds a MessagingStyle notification on channel "chats" with the title set as both the
     * content title and the conversation title. Messages get timestamps 1000, 2000, … ms in order,
     * so two messages get 1000 and 2000.
     */
    private fun messaging(title: String, vararg messages: Pair<String, String>): Notification {
        val style = Notification.MessagingStyle(Person.Builder().setName("Me").build()).setConversationTitle(title)
        messages.forEachIndexed { i, (sender, text) -> style.addMessage(text, 1000L * (i + 1), Person.Builder().setName(sender).build()) }
        return Notification.Builder(context, "chats").setContentTitle(title).setContentIntent(intent).setStyle(style).build()
    }

    /**
     * Builds a bare Notification whose extras hold only the given keys. Strings go in as
     * CharSequence and arrays as CharSequence arrays; any other value type falls through the when
     * and is skipped. This lets a test hand the parsers exactly the raw extras it wants.
     */
    private fun extras(vararg pairs: Pair<String, Any>) = Notification().also { n ->
        n.contentIntent = intent
        pairs.forEach { (key, value) ->
            when (value) {
                is String -> n.extras.putCharSequence(key, value)
                is Array<*> -> n.extras.putCharSequenceArray(key, value.map { it as CharSequence }.toTypedArray())
            }
        }
    }

    /**
     * Builds one entry of the android.messages array in the sender/text/time bundle form. time is
     * Serializable, so a test can pass a Long or a wrong type such as a String.
     */
    private fun message(sender: String?, text: String, time: java.io.Serializable) = Bundle().apply {
        putCharSequence("sender", sender); putCharSequence("text", text); putSerializable("time", time)
    }

    private fun titles() = TelegramWidgetService.conversations.map { it.title }

    @Test
    fun listenerReadsTelegramNotificationsAndUpdatesWidgets() {
        // setupService creates and attaches the listener. onListenerConnected is then called by
        // hand so that it scans the active notifications added below.
        val service = Robolectric.setupService(NotificationListener::class.java)
        shadowOf(service).addActiveNotification("org.telegram.messenger", 5, messaging("Anna", "Anna" to "Hi", "Anna" to "There"))
        // This notification is from another package and is expected to be ignored; only the
        // org.telegram.messenger one becomes a conversation.
        shadowOf(service).addActiveNotification("other.app", 6, messaging("Other", "Other" to "Hello"))
        service.onListenerConnected()
        assertEquals(listOf("Anna"), titles())
        // The two messages of Anna's notification give the count text "2 new messages", and a
        // widget update broadcast is the last one sent.
        assertEquals("2 new messages", TelegramWidgetService.messageCount)
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(context).broadcastIntents.last().action)

        shadowOf(service).addActiveNotification("org.telegram.messenger", 7, messaging("Bob", "Bob" to "Yo"))
        service.onNotificationPosted(service.activeNotifications.last())
        // onNotificationPosted does not update at once: right after the call the list still holds
        // only Anna, which is why the loop below polls.
        assertEquals(listOf("Anna"), titles())
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to five seconds in 50 ms steps until Bob appears. The count then covers all
        // three Telegram messages.
        while (titles().size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertEquals(listOf("Anna", "Bob"), titles())
        assertEquals("3 new messages", TelegramWidgetService.messageCount)
        // Sleeps briefly and drains the main looper, so work still queued from the update runs
        // within this test.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun summaryNotificationRules() {
        val service = Robolectric.setupService(NotificationListener::class.java)
        // A lone id 1 summary without messages goes to the compat parser.
        shadowOf(service).addActiveNotification("org.telegram.messenger", 1, extras("android.title" to "Anna", "android.text" to "Hi"))
        service.onListenerConnected()
        assertEquals(listOf("Anna"), titles())

        // Beside a chat, the id 1 summary gives the count text and is not parsed itself.
        val summary = messaging("Summary", "Anna" to "Hi").apply { extras.putCharSequence("android.summaryText", "4 messages from 2 chats") }
        // A fresh service is set up for each case so that the previous case's active notifications
        // are not seen.
        val withChat = Robolectric.setupService(NotificationListener::class.java)
        shadowOf(withChat).addActiveNotification("org.telegram.messenger", 1, summary)
        shadowOf(withChat).addActiveNotification("org.telegram.messenger", 9, messaging("Bob", "Bob" to "Yo"))
        withChat.onListenerConnected()
        assertEquals(listOf("Bob"), titles())
        assertEquals("4 messages from 2 chats", TelegramWidgetService.messageCount)

        // A lone id 1 that holds messages is a chat of its own.
        val alone = Robolectric.setupService(NotificationListener::class.java)
        // This is the same summary, which holds a message, now without a chat beside it. It is
        // parsed as a chat, and its conversation title "Summary" becomes the chat title.
        shadowOf(alone).addActiveNotification("org.telegram.messenger", 1, summary)
        alone.onListenerConnected()
        assertEquals(listOf("Summary"), titles())
    }

    @Test
    fun parserReadsMessagingExtras() {
        val n = extras("android.title" to "Family")
        n.extras.putSerializable("android.isGroupConversation", true)
        // Three message bundles: a normal one, one with a null sender, and one whose time is a
        // String instead of a Long.
        n.extras.putParcelableArray("android.messages", arrayOf(message("Anna", "Hi", 5L), message(null, "joined", 6L), message("Bob", "Yo", "7")))
        val group = NotificationParser.parse(n).single()
        assertEquals("Family", group.title)
        assertTrue(group.isGroup)
        // The null-sender message is dropped. The String time does not fail the parse; it reads as
        // timestamp 0, so Anna keeps 5 and Bob gets 0.
        assertEquals(listOf("Anna" to 5L, "Bob" to 0L), group.messages.map { it.sender to it.timestamp })

        // A non-Boolean value under android.isGroupConversation is not taken as a group.
        n.extras.putSerializable("android.isGroupConversation", "yes")
        assertFalse(NotificationParser.parse(n).single().isGroup)

        // Before P a chat without a conversation title is private; a titled one with several senders is a group.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.O)
        try {
            n.extras.remove("android.isGroupConversation")
            assertFalse(NotificationParser.parse(n).single().isGroup)
            // With a conversation title added, the chat counts as a group; its messages come from
            // two senders, Anna and Bob.
            n.extras.putCharSequence("android.conversationTitle", "Family")
            assertTrue(NotificationParser.parse(n).single().isGroup)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }

        // With extras set to null, the parser still returns one conversation, with an empty title
        // and no messages, instead of throwing.
        n.extras = null
        val empty = NotificationParser.parse(n).single()
        assertTrue(empty.title == "" && empty.messages.isEmpty())
    }

    @Test
    fun compatParserBranches() {
        // With the title "Telegram" plus textLines, each line becomes its own untitled
        // conversation, and android.text is stored as the message count.
        val lines = NotificationParserCompat.parse(extras("android.title" to "Telegram", "android.text" to "2 new messages", "android.textLines" to arrayOf("Anna: Hi", "Bob: Yo")))
        assertEquals(listOf("" to "Anna: Hi", "" to "Bob: Yo"), lines.map { it.title to it.messages.single().message })
        assertEquals("2 new messages", TelegramWidgetService.messageCount)

        // With a chat title and textLines, each line becomes a message whose sender is that title.
        val chat = NotificationParserCompat.parse(extras("android.title" to "Anna", "android.textLines" to arrayOf("Hi", "There"))).single()
        assertEquals(listOf("Anna" to "Hi", "Anna" to "There"), chat.messages.map { it.sender to it.message })

        // With only a title and text, there is one message whose timestamp is taken from the
        // notification's when field, here 42.
        val single = NotificationParserCompat.parse(extras("android.title" to "Anna", "android.text" to "Hi").apply { `when` = 42 }).single()
        assertEquals(Triple("Anna", "Hi", 42L), single.messages.single().let { Triple(it.sender, it.message, it.timestamp) })
    }

    @Test
    fun countTextRules() {
        TelegramWidgetService.updateMessageCount("7 messages from 3 chats")
        // The count text is set but no conversations are held yet, so the FULL form is empty.
        assertEquals("", TelegramWidgetService.shortMessageCount(MessageType.FULL))
        // One conversation holds 5 messages while the count text claims 7 messages from 3 chats.
        TelegramWidgetService.updateConversations(listOf(TelegramConversation("Anna", List(5) { TelegramMessage("Anna", "Hi", 0) }, false, intent)))
        // In MessageType.values() order, FULL gives "7 in 3", then the chat count 3, then the
        // message count 7, and the last type gives an empty string.
        assertEquals(listOf("7 in 3", "3", "7", ""), MessageType.values().map { TelegramWidgetService.shortMessageCount(it) })
        // 5 held messages against 7 counted means some are missing.
        assertTrue(TelegramWidgetService.isMissingMessages())

        // This text has no chat count, so CHATS gives 1. The 5 counted equal the 5 held, so
        // nothing is missing.
        TelegramWidgetService.updateMessageCount("5 new messages")
        assertEquals("1", TelegramWidgetService.shortMessageCount(MessageType.CHATS))
        assertFalse(TelegramWidgetService.isMissingMessages())

        TelegramWidgetService.updateMessageCount("no new messages")
        // A text without digits reads as 0 messages in 0 chats, and nothing counts as missing even
        // though 5 messages are held.
        assertEquals("0 in 0", TelegramWidgetService.shortMessageCount(MessageType.FULL))
        assertFalse(TelegramWidgetService.isMissingMessages())
    }

    @Test
    fun bundleEntriesAreDescribed() {
        val b = Bundle().apply {
            putCharSequence("text", "hi"); putBundle("bundle", Bundle()); putCharSequenceArray("lines", arrayOf("a", "b")); putSerializable("time", 5L)
        }
        // The output is the prefix, then ":: ", the type name it matched, and the value;
        // CharSequence values are quoted.
        assertEquals("> :: CharSequence = \"hi\"", tryBundleTypeAndPrint(b, "text", "> "))
        assertEquals(":: Bundle = Bundle[{}]", tryBundleTypeAndPrint(b, "bundle"))
        assertEquals(":: CharSequenceArray = [a, b]", tryBundleTypeAndPrint(b, "lines"))
        assertEquals(":: Serializable = 5", tryBundleTypeAndPrint(b, "time"))
        // An absent key gives only ":: ()" with no type.
        assertEquals(":: ()", tryBundleTypeAndPrint(b, "missing"))
    }
}
