/*
 * Tests the widget side under Robolectric. It covers the CustomizationActivity that saves
 * per-widget settings, TelegramWidgetConfig persistence in shared preferences, and TelegramWidget
 * rendering across sizes and themes. It also covers the row factory of TelegramWidgetService, row
 * clicks and the notification-access warning. Before each test, the static state is reset: cached
 * widget configs, the conversation list and count, and the listener's wasPosted flag. Access is
 * then granted. Widgets are created through the shadow AppWidgetManager, and the main looper is
 * idled so the provider's update has run before views are read. Resizing goes through
 * updateAppWidgetOptions, after which the widget's current view is inspected again.
 */
package eu.zalbero.telegrammessagepreview2

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.text.format.DateFormat
import android.view.View
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.Switch
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    @Before
    fun reset() {
        // widgetConfigs caches settings per widget id across tests, so it is cleared along with
        // the service state.
        TelegramWidget.widgetConfigs.clear()
        TelegramWidgetService.conversations.clear()
        TelegramWidgetService.messageCount = ""
        NotificationListener.wasPosted = false
        // Access is on by default; the warning test revokes it itself.
        grantAccess(true)
    }

    /**
     * Writes the standard secure setting that lists enabled notification listener components. It
     * holds this package's NotificationListener when granted, or an empty string to revoke access.
     */
    private fun grantAccess(granted: Boolean) = Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners",
        if (granted) "${context.packageName}/${NotificationListener::class.java.name}" else "")

    /**
     * Registers a fake Telegram package with a launcher activity, so a launch intent for
     * org.telegram.messenger resolves. Tests that click through to Telegram need this.
     */
    private fun installTelegram() {
        val info = PackageInfo().apply { packageName = "org.telegram.messenger"; applicationInfo = ApplicationInfo().apply { packageName = "org.telegram.messenger" } }
        shadowOf(context.packageManager).installPackage(info)
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("org.telegram.messenger")
        shadowOf(context.packageManager).addResolveInfoForIntent(launch, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.telegram.messenger"; name = "Main"; applicationInfo = info.applicationInfo }
        })
    }

    /**
     * Builds a conversation with its own PendingIntent. The title's hash is the request code and
     * "open.<title>" is the action, so a test can identify which conversation was opened by the
     * started activity's action.
     */
    private fun conversation(title: String, group: Boolean, vararg messages: TelegramMessage) = TelegramConversation(title, messages.toList(), group,
        PendingIntent.getActivity(context, title.hashCode(), Intent("open.$title"), PendingIntent.FLAG_IMMUTABLE))

    private fun createWidget(): Int {
        // Binds a new TelegramWidget with the preview layout. Idling the main looper lets the
        // provider handle its update before the id is returned.
        val id = shadowOf(manager).createWidget(TelegramWidget::class.java, R.layout.message_preview_widget)
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    private fun resize(id: Int, width: Int, height: Int) {
        // Sends new minimum width and height options; the resize tests treat these numbers as dp.
        manager.updateAppWidgetOptions(id, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, width)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, height)
        })
    }

    /**
     * Reads a view's text from the widget's current layout. It gives null when that layout has no
     * such view, as with messageCount in the large layout.
     */
    private fun widgetText(id: Int, view: Int): CharSequence? = shadowOf(manager).getViewFor(id).findViewById<TextView>(view)?.text

    @Test
    fun configureSavesSettingsAndReturnsTheId() {
        // Launches configuration for widget id 7, the way the launcher would.
        val intent = Intent(context, CustomizationActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
        val activity = Robolectric.buildActivity(CustomizationActivity::class.java, intent).setup().get()
        val preview = activity.findViewById<ImageView>(R.id.settingsPreviewImage)
        // With default settings, the preview is the dark full-conversations image.
        assertEquals(R.drawable.preview_dark_full_conversations, shadowOf(preview.drawable).createdFromResId)
        activity.findViewById<Switch>(R.id.settings_light_theme).isChecked = true
        activity.findViewById<Switch>(R.id.settings_short_variant).isChecked = true
        // Light theme together with the short variant switches the preview to the light
        // conversations image.
        assertEquals(R.drawable.preview_light_conversations, shadowOf(preview.drawable).createdFromResId)
        activity.findViewById<Switch>(R.id.settings_force_small).isChecked = true
        // Force small switches the preview to the small image while the light theme is still on.
        assertEquals(R.drawable.preview_small_conversations, shadowOf(preview.drawable).createdFromResId)
        // Saving is expected to finish with RESULT_OK, return the id, persist every switch and
        // send a widget update broadcast.
        activity.findViewById<View>(R.id.savebutton).performClick()

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(7, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val saved = TelegramWidgetConfig.load(context, 7)
        // displayAvatar was never touched here, yet it is saved as true because it defaults to on.
        assertTrue(saved.wasSaved && saved.lightTheme && saved.shortVariant && saved.forceSmall && saved.displayAvatar)
        assertFalse(saved.messagesInsteadOfChats || saved.forceLarge)
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(context).broadcastIntents.last().action)
    }

    @Test
    fun configureWithoutIdIsCancelled() {
        // Without EXTRA_APPWIDGET_ID the activity finishes at once as cancelled.
        val activity = Robolectric.buildActivity(CustomizationActivity::class.java, Intent(context, CustomizationActivity::class.java)).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun settingsAreKeptPerWidgetId() {
        TelegramWidgetConfig().apply { lightTheme = true; forceLarge = true; displayAvatar = false }.save(context, 3)
        val prefs = context.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE)
        // Each field is stored under a key of the form widget_<id>_<field>.
        assertTrue(prefs.getBoolean("widget_3_forceLarge", false))
        val loaded = TelegramWidgetConfig.load(context, 3)
        assertTrue(loaded.wasSaved && loaded.lightTheme && loaded.forceLarge)
        // Id 4 was never saved, so its wasSaved is false.
        assertFalse(loaded.displayAvatar || TelegramWidgetConfig.load(context, 4).wasSaved)

        TelegramWidgetConfig.clear(context, 3)
        assertFalse(prefs.contains("widget_3_lightTheme"))
        // Missing keys load as false, except displayAvatar, which defaults to on.
        val missing = TelegramWidgetConfig.load(context, 3)
        assertFalse(missing.wasSaved || missing.lightTheme || missing.forceLarge)
        assertTrue(missing.displayAvatar)
    }

    @Test
    fun largeWidgetShowsCountListAndOpensTelegram() {
        installTelegram()
        TelegramWidgetService.updateConversations(listOf(conversation("Anna", false, TelegramMessage("Anna", "Hi", 1000))))
        TelegramWidgetService.updateMessageCount("1 new message")
        // No config was saved, so the widget uses default settings, and its content list is
        // visible.
        val id = createWidget()

        assertEquals("1 new message", widgetText(id, R.id.widget_header_messages))
        val view = shadowOf(manager).getViewFor(id)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.widget_content_list).visibility)
        assertNotNull(view.findViewById<ImageView>(R.id.widget_logo).drawable)
        // Tapping the header starts Telegram's launch intent, which resolves only because
        // installTelegram registered it.
        view.findViewById<View>(R.id.widget_header).performClick()
        assertEquals("org.telegram.messenger", shadowOf(context).nextStartedActivity.`package`)
    }

    @Test
    fun lightThemeUsesTheLightLayout() {
        val id = createWidget()
        // Header text color in the default dark layout, kept for comparison after the light config
        // is applied.
        val dark = shadowOf(manager).getViewFor(id).findViewById<TextView>(R.id.widget_header_messages).currentTextColor
        TelegramWidgetConfig().apply { lightTheme = true }.save(context, id)
        // Saving the config does not redraw by itself; the resize makes the widget render again
        // with the light config.
        resize(id, 300, 200)
        val light = shadowOf(manager).getViewFor(id).findViewById<TextView>(R.id.widget_header_messages).currentTextColor
        assertTrue(dark != light)
        assertEquals(View.GONE, shadowOf(manager).getViewFor(id).findViewById<View>(R.id.widget_content_list).visibility)
    }

    private fun widgetCounting(count: String): Int {
        TelegramWidgetService.updateConversations(listOf(conversation("Anna", false, TelegramMessage("Anna", "Hi", 1000))))
        TelegramWidgetService.updateMessageCount(count)
        return createWidget()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun forcedSmallWidgetShowsTheChosenCount() {
        // Puts one conversation and the count "5 messages from 2 chats" in place before the widget
        // is created.
        val id = widgetCounting("5 messages from 2 chats")
        TelegramWidgetConfig().apply { forceSmall = true; shortVariant = true; messagesInsteadOfChats = true }.save(context, id)
        resize(id, 300, 200)
        // The size is large, yet force small with shortVariant and messagesInsteadOfChats shows
        // only the message count 5.
        assertEquals("5", widgetText(id, R.id.messageCount))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun resizeSwitchesBetweenSmallAndLarge() {
        val id = widgetCounting("5 messages from 2 chats")
        resize(id, 30, 100)
        // A 30 x 100 widget is small, and the full short form "5 in 2" fits.
        assertEquals("5 in 2", widgetText(id, R.id.messageCount))
        // The size options are in dp already, so 100 x 60 is large on a dense screen too.
        RuntimeEnvironment.setQualifiers("+xxhdpi")
        resize(id, 100, 60)
        // The large layout has no messageCount view, so the count appears in the header instead.
        assertNull(widgetText(id, R.id.messageCount))
        assertEquals("5 messages from 2 chats", widgetText(id, R.id.widget_header_messages))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun smallWidgetFallsBackToTheShorterCount() {
        // The counts have many digits, so the full short form is too wide at 30 x 30.
        val id = widgetCounting("12345 messages from 678 chats")
        // The full "12345 in 678" only fits below 16 dp, so the chat count is shown.
        resize(id, 30, 30)
        assertEquals("678", widgetText(id, R.id.messageCount))
    }

    @Test
    fun rowsShowEachConversationThenMoreAndLoading() {
        installTelegram()
        // Three conversations: a group that includes a join message with an empty sender, a
        // private chat of two messages at time 0, and an empty group.
        TelegramWidgetService.updateConversations(listOf(
            conversation("Family", true, TelegramMessage("Anna", "Hi", 60_000), TelegramMessage("", "Bob joined", 120_000)),
            conversation("Chat", false, TelegramMessage("Carl", "One", 0), TelegramMessage("Carl", "Two", 0)),
            conversation("Empty", true)))
        // The count claims 5 messages while the conversations hold 4, so a trailing More row is
        // expected.
        TelegramWidgetService.updateMessageCount("5 messages from 3 chats")
        val factory = Robolectric.setupService(TelegramWidgetService::class.java).onGetViewFactory(Intent())
        // Inflates a row and reads its username, datetime and message texts, in that order.
        fun row(views: RemoteViews?) = views!!.apply(context, null).let { v ->
            listOf(R.id.username, R.id.datetime, R.id.message).map { v.findViewById<TextView>(it).text.toString() } }

        // Three conversation rows plus the More row.
        assertEquals(4, factory.count)
        // The group row shows the time of its latest message, 120000 ms, in the device's time
        // format.
        val time = DateFormat.getTimeFormat(context).format(Date(120_000))
        // Group rows prefix each message with its sender and a colon; the empty-sender message
        // gets no prefix. Messages are joined by newlines.
        assertEquals(listOf("Family", time, "Anna: Hi\nBob joined"), row(factory.getViewAt(0)))
        // For the private chat, the name shown is the sender Carl rather than the title "Chat",
        // and time 0 shows as blank.
        assertEquals(listOf("Carl", "", "One\nTwo"), row(factory.getViewAt(1)))
        assertEquals(listOf("Empty", "", ""), row(factory.getViewAt(2)))
        // With 5 counted against 4 held, the extra row says that some messages may be hidden.
        assertEquals(listOf("More...", "", "Some messages may not be visible"), row(factory.getViewAt(3)))

        // An update waits for a reader that holds the lock, and a reader for an update.
        synchronized(NotificationListener.postUpdateThreadLock) {
            // While the test thread holds postUpdateThreadLock, both threads block. After 300 ms
            // the list still has 3 conversations and the reader is still waiting.
            val update = thread { TelegramWidgetService.updateConversations(listOf()) }
            val reader = thread { factory.count }
            update.join(300); reader.join(300)
            assertEquals(3, TelegramWidgetService.conversations.size)
            assertTrue(reader.isAlive)
        }
        // The loading view leaves the username and time empty.
        assertEquals(listOf("", "", "Loading..."), row(factory.loadingView))
    }

    @Test
    fun rowTapSendsTheConversationIntent() {
        val row = conversation("Anna", false, TelegramMessage("Anna", "Hi", 1000))
        // The conversation is used only for its PendingIntent, which is sent to the provider under
        // the INTENT extra with the message_clicked action.
        context.sendBroadcast(Intent(context, TelegramWidget::class.java).setAction("eu.zalbero.telegramwidget.message_clicked").putExtra("INTENT", row.intent))
        shadowOf(Looper.getMainLooper()).idle()
        // The provider sends that PendingIntent, so the next started activity carries the action
        // open.Anna.
        assertEquals("open.Anna", shadowOf(context).nextStartedActivity.action)
    }

    @Test
    fun missingAccessShowsAWarningUntilGranted() {
        grantAccess(false)
        createWidget()
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Exactly one warning is posted. It is ongoing, uses the app's channel, and opens the
        // notification listener settings.
        val warning = notifications.allNotifications.single()
        assertEquals(NOTIFICATION_CHANNEL_ID, warning.channelId)
        assertTrue(warning.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(warning.contentIntent).savedIntent.action)
        // Meanwhile the widget list shows a single "Warning!" entry.
        assertEquals(listOf("Warning!"), TelegramWidgetService.conversations.map { it.title })

        grantAccess(true)
        // Once access is granted, a requested update removes both the warning notification and the
        // warning entry.
        TelegramWidget.requestUpdate(context)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.allNotifications.isEmpty() && TelegramWidgetService.conversations.isEmpty())

        grantAccess(false)
        // A listener disconnect while access is off brings the warning back, as a single
        // notification.
        Robolectric.setupService(NotificationListener::class.java).onListenerDisconnected()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, notifications.allNotifications.size)
        assertEquals(listOf("Warning!"), TelegramWidgetService.conversations.map { it.title })
    }

    @Test
    fun deletingAWidgetDropsItsSettings() {
        val id = createWidget()
        TelegramWidgetConfig().apply { lightTheme = true }.save(context, id)
        // The resize renders the widget with its saved config, which puts the config into the
        // widgetConfigs cache.
        resize(id, 300, 200)
        assertTrue(TelegramWidget.widgetConfigs.containsKey(id))
        // The deleted broadcast goes straight to the provider. It is expected to drop both the
        // cached config and the saved preferences.
        shadowOf(manager).getAppWidgetProviderFor(id).onReceive(context, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        assertFalse(TelegramWidget.widgetConfigs.containsKey(id))
        assertFalse(TelegramWidgetConfig.load(context, id).wasSaved)
    }
}
