/*
 * A notification listener service watches notifications posted and removed by the package
 * "org.telegram.messenger" and, after a one-second delay, rebuilds the conversation list that
 * feeds the widget through updateConversations and TelegramWidget.requestUpdate. If the listener
 * disconnects while widgets exist, or when asked to, the companion posts an ongoing notification
 * with id 0 that opens the notification-listener settings, and it replaces the widget content with
 * one warning conversation. removePermissionNotification cancels that notification and empties the
 * list. Companion state is shared by all calls: wasPosted stops the warning from being posted
 * twice, widgets keeps the last count passed in, and a lock guards the flag that allows only one
 * pending delayed update. getTelegramMessages uses NotificationParserCompat for a lone summary
 * notification and NotificationParser for each chat notification, and it also sets the
 * message-count text.
 */
package eu.zalbero.telegrammessagepreview2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import eu.zalbero.telegrammessagepreview2.TelegramWidgetService.Companion.updateConversations
import eu.zalbero.telegrammessagepreview2.TelegramWidgetService.Companion.updateMessageCount
import kotlin.math.roundToLong

class NotificationListener : NotificationListenerService() {
    companion object {
        /**
         * True from the time createPermissionNotification posts the warning until
         * removePermissionNotification clears it.
         */
        var wasPosted: Boolean = false
        private var postUpdateThread: Thread = Thread {}
        val postUpdateThreadLock = Object()
        private var postUpdateThreadRunning: Boolean = false
        /**
         * Count from the last create or remove call (remove defaults to 0, create to 1);
         * onListenerDisconnected posts the warning only when this is above zero.
         */
        private var widgets: Int = 0
        fun removePermissionNotification(context: Context, widgets: Int = 0) {
            this.widgets = widgets
            // The list is emptied only if the warning was showing, so a normal conversation list
            // is left alone when there was no warning; notification 0 is cancelled either way.
            if (wasPosted) updateConversations(listOf())
            wasPosted = false
            NotificationManagerCompat.from(context).cancel(0)
        }
        fun createPermissionNotification(context: Context, widgets: Int = 1) {
            this.widgets = widgets
            // widgets is updated before this early return, so a repeated call still records the
            // count but does not post the notification again or push the warning again.
            if (wasPosted) return
            wasPosted = true
            val manager = NotificationManagerCompat.from(context)
            // On API 26 and later a notification can only be posted to a registered channel, so
            // the channel is created before notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val name: CharSequence = context.resources.getString(R.string.notification_channel_name)
                val descriptionText = context.resources.getString(R.string.notification_channel_description)
                val importance = NotificationManager.IMPORTANCE_HIGH
                val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance).apply {
                    description = descriptionText
                }
                // Register the channel with the system
                val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
            val builder =  NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            // On API 14 and later the tap target is the system screen where the user grants
            // notification access; on older versions it is an empty intent.
            val intent = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH -> Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                else -> Intent()
            }
            // The same pending intent is attached to both the status-bar notification and the
            // warning conversation passed to the widget below.
            val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            builder
                .setSmallIcon(R.drawable.unofficial_telegram_metro_notification)
                .setContentTitle(context.resources.getString(R.string.notification_title))
                .setContentText(context.resources.getString(R.string.notification_text))
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.resources.getString(R.string.notification_text_big, context.resources.getString(R.string.app_name))))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setContentIntent(pendingIntent)
            // Id 0 is the id that removePermissionNotification cancels.
            manager.notify(0, builder.build())
            val title = context.resources.getString(R.string.notification_title)
            // dropLast(1) removes the title's last character, whatever it is, before ": " is
            // added; for a title "Abc!" the text begins "Abc: ".
            val text = title.dropLast(1) + ": " + context.resources.getString(R.string.notification_text_big, context.resources.getString(R.string.app_name))
            val messages = listOf(TelegramMessage("", text, 0))
            updateConversations(listOf(TelegramConversation("Warning!", messages, false, pendingIntent)))
            TelegramWidget.requestUpdate(context)
        }
        fun running(context: Context): Boolean {
            return try {
                // Checks whether the package name appears anywhere in the secure setting that
                // lists enabled listeners. Any failure, including a null setting, is caught and
                // counts as not running.
                Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners").contains(context.packageName)
            } catch (_: Throwable) {
                false
            }
        }
    }
    // Schedules a single delayed widget update; returns false while one is already pending
    private fun postUpdateAfter(seconds: Float): Boolean {
        // Collapses bursts into one update: if Telegram posts at t=0 s and again at t=0.4 s, the
        // second call returns false and one update runs at about t=1 s. That update reads the
        // active notifications when it wakes, so it also sees the later change.
        synchronized(postUpdateThreadLock) {
            if (postUpdateThreadRunning) return false
            postUpdateThreadRunning = true
            postUpdateThread = Thread {
                println("Waiting $seconds seconds (${System.currentTimeMillis()})")
                Thread.sleep((seconds * 1000).roundToLong())
                updateWidgets()
                // The flag is cleared only after updateWidgets returns, so events that arrive
                // while that update is running are also dropped.
                synchronized(postUpdateThreadLock) {
                    postUpdateThreadRunning = false
                }
            }
            postUpdateThread.start()
            return postUpdateThread.isAlive
        }
    }
    /**
     * Refreshes the widget at once from the current notifications instead of waiting for the next
     * Telegram event.
     */
    override fun onListenerConnected() {
        println("Listener connected!")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onListenerConnected()
        }
        updateWidgets()
    }
    override fun onListenerDisconnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onListenerDisconnected()
        }
        // Shows the warning in the widget and status bar once notification access is lost, but
        // only if the last recorded widget count is positive.
        if (widgets > 0) {
            createPermissionNotification(applicationContext)
        }
    }
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onNotificationPosted(sbn)
        }
        sbn?.also { println("Notification posted from ${it.packageName}.") }
        sbn?.also { onNotificationPostedNotNull(it) }
    }
    /**
     * On API 21 and later the framework's two-argument version calls the one-argument one, so with
     * this super call one event can reach the handler twice; postUpdateAfter merges those calls
     * into one update.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onNotificationPosted(sbn, rankingMap)
        }
        sbn?.also { onNotificationPostedNotNull(it) }
    }
    private fun onNotificationPostedNotNull(sbn: StatusBarNotification) {
        if (fromTelegram(sbn)) {
            postUpdateAfter(1.0f)
        }
    }
    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onNotificationRemoved(sbn)
        }
        sbn?.also { onNotificationRemovedNotNull(it) }
    }
    /**
     * The framework chains this overload to the two-argument one and then to the one-argument one,
     * so the handler may run up to three times per removal; the delayed-update lock merges those
     * calls.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?, reason: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onNotificationRemoved(sbn, rankingMap, reason)
        }
        sbn?.also { println("Notification removed from ${it.packageName}.") }
        sbn?.also { onNotificationRemovedNotNull(it) }
    }
    override fun onNotificationRemoved(sbn: StatusBarNotification?, rankingMap: RankingMap?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.onNotificationRemoved(sbn, rankingMap)
        }
        sbn?.also { onNotificationRemovedNotNull(it) }
    }
    private fun onNotificationRemovedNotNull(sbn: StatusBarNotification) {
        if (fromTelegram(sbn)) {
            postUpdateAfter(1.0f)
        }
    }
    private fun fromTelegram(sbn: StatusBarNotification): Boolean {
        // Exact package match only; notifications from any other package never trigger an update.
        return sbn.packageName == "org.telegram.messenger"
    }
    /**
     * A SecurityException thrown while reading notifications or publishing is printed, and the
     * widget keeps its previous content.
     */
    private fun updateWidgets() {
        try {
            println("Updating! (${System.currentTimeMillis()})")
            updateConversations(getTelegramMessages())
            TelegramWidget.requestUpdate(applicationContext)
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }
    private fun getTelegramNotifications(): List<StatusBarNotification> {
        val notifications = mutableListOf<StatusBarNotification>()
        activeNotifications.forEach {
            if (it.packageName == "org.telegram.messenger") {
                notifications.add(it)
            }
        }
        return notifications
    }
    private fun getTelegramMessages(): MutableList<TelegramConversation> {
        val conversations = mutableListOf<TelegramConversation>()
        val notifications = getTelegramNotifications()
        var foundID1 = false
        debugPrint("::Getting Telegram messages...")
        // Case 1 is exactly one Telegram notification, with id 1, whose extras lack
        // "android.messages". Because of "!= true", a notification with null extras also counts as
        // lacking the key.
        if (notifications.size == 1 && notifications[0].id == 1 && notifications[0].notification?.extras?.containsKey("android.messages") != true) {
            debugPrint("--> Case 1 (notifications.size == 1)")
            conversations.addAll(NotificationParserCompat.parse(notifications[0].notification))
        } else {
            // Inside map, packageName is the service's own package, not the notification's. So
            // this is true when the app's package differs from the Telegram package and any
            // notification in the list has an id other than 1.
            val hasChatNotifications = notifications.map { packageName != "org.telegram.messenger" && it.id != 1 }.any { it }
            notifications.forEach {
                if (it.packageName != "org.telegram.messenger") return@forEach
                if (it.id == 1) {
                    foundID1 = true
                    debugPrint("::---> Loop Case 1 (id == 1)")
                    // Notification id 1 supplies the count text from its "android.summaryText"
                    // extra, or an empty string when that extra is absent.
                    updateMessageCount(it.notification?.extras?.getCharSequence("android.summaryText")?.toString() ?: "")
                } else {
                    debugPrint("::---> Loop Case 2 (id != 1)")
                }
                // The id 1 notification is parsed for conversations only when no notification with
                // another id is present.
                if (it.id == 1 && hasChatNotifications) return@forEach
                // A notification that fails to parse is skipped so that the others still
                // contribute, and conversations with no messages are dropped.
                try {
                    NotificationParser.parse(it.notification)
                        .filter { conversation -> conversation.messages.isNotEmpty() }
                        .let { parsedConvo -> conversations.addAll(parsedConvo) }
                } catch (_: Exception) {
                }
            }
        }
        // When no id 1 notification was seen, including every Case 1 result, the count text is
        // built from the parsed messages: 3 gives "3 new messages", 1 gives "1 new message", and 0
        // gives an empty string.
        if (!foundID1) {
            debugPrint("::--> Found id == 1")
            val messageCount = conversations.sumOf{it.messages.size}
            updateMessageCount(
                when {
                    messageCount != 0 -> "$messageCount new message${if (messageCount != 1) "s" else ""}"
                    else -> ""
                }
            )
        }
        debugPrint("::<-- Returning messages!")
        return conversations
    }
    @Suppress("unused")
    private fun printCurrentMessages() {
        println("------------------------------------------")
        var i = 0
        for (it in activeNotifications) {
            if (it.packageName != "org.telegram.messenger") continue
            println("::Telegram Message $i")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) println("::groupKey = ${it.groupKey}")
            println("::id = ${it.id}")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) println("::key = ${it.key}")
            println("::postTime = ${it.postTime}")
            println("::tag = ${it.tag}")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) println("  isGroup = ${it.isGroup}")
            println("::notification = {")
            val n = it.notification
            if (n.actions != null) println("    actions.size = ${n.actions.size}")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) println("::  category = ${n.category}")
            println("::  flags = ${n.flags}")
            println("::  number = ${n.number}")
            println("::  tickerText = ${n.tickerText}")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) println("::  visibility = ${n.visibility}")
            println("::  when = ${n.`when`}")
            println("::  extras = {")
            val extras = n.extras
            println("::    keySet() = {")
            for ((index, key) in extras.keySet().withIndex()) {
                println("::      k = $index, v = $key, bundled ${tryBundleTypeAndPrint(extras, key)}")
                if (key == "android.messages") {
                    println("::      {")
                    // Each "android.messages" entry is expected to be a Bundle; an entry that
                    // cannot be cast prints empty braces. Every entry line shows the key's index,
                    // not the entry's position.
                    val bs = extras.getParcelableArray(key)
                    bs?.forEach { b ->
                        println("::        i = $index, bundled = {")
                        try {
                            val bundle = b as Bundle
                                bundle.keySet()?.forEach{ bk ->
                                    println("::          key = \"$bk\", bundled ${tryBundleTypeAndPrint(bundle, bk)}")
                                }
                        } catch (_: Exception) {}
                        println("::        }")
                    }
                    println("::      }")
                }
            }
            println("::    }")
            println("::  }")
            println("::}")
            i++
        }
    }
    /**
     * Prints the same notification fields and extras as the inner part of printCurrentMessages,
     * for a single notification.
     */
    private fun debugPrintNotification(n: Notification) {
        if (n.actions != null) println("    actions.size = ${n.actions.size}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) println("::  category = ${n.category}")
        println("::  flags = ${n.flags}")
        println("::  number = ${n.number}")
        println("::  tickerText = ${n.tickerText}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) println("::  visibility = ${n.visibility}")
        println("::  when = ${n.`when`}")
        println("::  extras = {")
        val extras = n.extras
        println("::    keySet() = {")
        for ((index, key) in extras.keySet().withIndex()) {
            println("::      k = $index, v = $key, bundled ${tryBundleTypeAndPrint(extras, key)}")
            if (key == "android.messages") {
                println("::      {")
                val bs = extras.getParcelableArray(key)
                bs?.forEach { b ->
                    println("::        i = $index, bundled = {")
                    try {
                        val bundle = b as Bundle
                        bundle.keySet()?.forEach{ bk ->
                            println("::          key = \"$bk\", bundled ${tryBundleTypeAndPrint(bundle, bk)}")
                        }
                    } catch (_: Exception) {}
                    println("::        }")
                }
                println("::      }")
            }
        }
        println("::    }")
    }
}

@JvmOverloads
fun tryBundleTypeAndPrint(bundle: Bundle, key: String, prefix: String = "") : String {
    return "$prefix${
        if(bundle.getBundle(key) != null) ":: Bundle = ${bundle.getBundle(key).toString()}"
        else if(bundle.getCharSequence(key) != null) ":: CharSequence = \"${bundle.getCharSequence(key)}\""
        else if(bundle.getCharSequenceArray(key) != null) ":: CharSequenceArray = ${
            java.util.Arrays.toString(
                bundle.getCharSequenceArray(
                    key
                )
            )
        }"
        else if(bundle.getParcelableArray(key) != null) ":: Parcelable[] = ${
            java.util.Arrays.toString(
                bundle.getParcelableArray(
                    key
                )
            )
        }"
        else if(bundle.getSerializable(key) != null) ":: Serializable = ${
            bundle.getSerializable(
                key
            ).toString()
        }"
        else if(bundle.getParcelable<Parcelable>(key) != null) ":: Parcelable = ${
            bundle.getParcelable<Parcelable>(
                key
            )
        }"
        else ":: ()"
    }"
}
