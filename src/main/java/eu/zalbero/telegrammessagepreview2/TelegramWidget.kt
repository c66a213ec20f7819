/*
 * Draws a home-screen widget in one of two layouts, chosen per widget id from widgetConfigs, an
 * in-memory cache filled from stored preferences. The update, restore and option-change callbacks
 * fill that cache and recompute the small flag from the reported size. They then build
 * RemoteViews: a single fitted count string for the small layout, or a header plus a list backed
 * by TelegramWidgetService for the large one. List item clicks come back to onReceive as
 * broadcasts carrying a PendingIntent to fire. Several callbacks show or remove the permission
 * notification depending on NotificationListener.running.
 */
package eu.zalbero.telegrammessagepreview2

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews

/**
 * The Widget provider class.
 */
class TelegramWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)

        // Only a non-empty id array triggers the check, and the count passed is the number of ids
        // in this update, not every placed widget.
        if (appWidgetIds != null && appWidgetIds.isNotEmpty() && context != null) {
            checkNotificationServiceRunning(context, appWidgetIds.size)
        }


        debugPrint("onUpdate")

        if (context == null || appWidgetManager == null || appWidgetIds == null)
            return

        // Each id is drawn on its own; updateWidget loads the config for that id when it is not
        // cached.
        for (widgetId: Int in appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetId)
        }
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)

        if (appWidgetIds != null && appWidgetIds.isEmpty() && context != null) {
            NotificationListener.removePermissionNotification(context, appWidgetIds.size)
        }

        debugPrint("onDeleted")

        if (appWidgetIds == null)
            return

        // For each deleted id the cached config is always dropped, but the stored preference keys
        // are removed only when context is non-null.
        for (widgetId in appWidgetIds) {
            widgetConfigs.remove(widgetId)
            if (context != null) {
                TelegramWidgetConfig.clear(context, widgetId)
            }
        }
    }

    override fun onRestored(context: Context?, oldWidgetIds: IntArray?, newWidgetIds: IntArray?) {
        super.onRestored(context, oldWidgetIds, newWidgetIds)

        if (newWidgetIds != null && newWidgetIds.isNotEmpty() && context != null) {
            checkNotificationServiceRunning(context, newWidgetIds.size)
        }

        debugPrint("onRestored")

        if (newWidgetIds == null)
            return

        // A restored id gets a default config only when none is cached. Its wasSaved is false, so
        // the next updateWidget replaces it with the config stored for that id.
        for (widgetId in newWidgetIds) {
            if (!widgetConfigs.containsKey(widgetId))
                widgetConfigs[widgetId] = TelegramWidgetConfig()
        }
    }

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)

        if (context != null) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, TelegramWidget::class.java))

            if (ids.isEmpty()) {
                NotificationListener.removePermissionNotification(context, ids.size)
            }
        }

        debugPrint("onEnabled")
    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)

        if (context != null) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, TelegramWidget::class.java))

            // The notification is removed only when no widget of this provider remains placed, so
            // the count passed is then 0.
            if (ids.isEmpty()) {
                NotificationListener.removePermissionNotification(context, ids.size)
            }
        }

        debugPrint("onDisabled")
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)

        // The template broadcast built in updateLargeWidget sets no "INTENT" extra itself, so the
        // PendingIntent must come from the clicked item's fill-in intent. Any exception while
        // sending it is ignored.
        if (intent != null && intent.action != null && intent.action == "eu.zalbero.telegramwidget.message_clicked") {
            try {
                val pendingIntent = intent.getParcelableExtra<PendingIntent>("INTENT")
                pendingIntent?.send()
            } catch (e: Exception) {
                // do nothing
            }
        }

        debugPrint("onReceive")
    }

    override fun onAppWidgetOptionsChanged(
        context: Context?,
        appWidgetManager: AppWidgetManager?,
        appWidgetId: Int,
        newOptions: Bundle?
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)

        if (context == null || appWidgetManager == null || newOptions == null) {
            return
        }

        // A default entry is created so updateSize has a config to store isSmall in; updateWidget
        // then recomputes the size after any reload.
        if (widgetConfigs[appWidgetId] == null) {
            widgetConfigs[appWidgetId] = TelegramWidgetConfig()
        }

        debugPrint("Size: w = ${
            newOptions.getInt(
                AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)}, " +
                "h = ${
                    newOptions.getInt(
                        AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)}")

        updateSize(appWidgetId, newOptions)


        debugPrint("Widget $appWidgetId: ")


        updateWidget(context, appWidgetManager, appWidgetId)
    }

    private fun updateSize(id: Int, options: Bundle) {
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, -1)
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, -1)

        // When either size key is missing, isSmall keeps its previous value.
        if (minWidth == -1 || minHeight == -1)
            return

        val config = widgetConfigs[id]

        // The size options and thresholds are in dp. Example: a 40 x 28 dp widget is small because
        // its height is at most 28. With no cached config for id nothing changes.
        config?.isSmall = minWidth <= 38 || minHeight <= 28
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, id: Int) {
        // Preferences are reread when nothing is cached or the cached config has wasSaved false.
        // Cached configs with wasSaved true are reused without reading preferences again.
        if (widgetConfigs[id] == null || widgetConfigs[id]!!.wasSaved == false) {
            widgetConfigs[id] = TelegramWidgetConfig.load(context, id)
        }

        // The size must be applied after loading, because a freshly loaded config starts with
        // isSmall false.
        updateSize(id, appWidgetManager.getAppWidgetOptions(id))

        // forceLarge takes precedence over forceSmall, and both override the size check. For
        // example, a 30 dp wide widget with forceLarge set still gets the large layout.
        when {
            widgetConfigs[id]?.forceLarge == true -> updateLargeWidget(context, appWidgetManager, id)
            widgetConfigs[id]?.forceSmall == true -> updateSmallWidget(context, appWidgetManager, id)
            widgetConfigs[id]?.isSmall == true -> updateSmallWidget(context, appWidgetManager, id)
            else -> updateLargeWidget(context, appWidgetManager, id)
        }
    }

    /**
     * The min width and height are doubled and used as pixel limits, and the start size is the
     * smaller of the two. Example: 40 x 60 gives limits 80 x 120 and size 80; if the text measures
     * 160 x 50, size becomes 80 * 80 / 160 = 40, and the text is measured again.
     */
    private fun fitSmallWidgetText(context: Context, appWidgetManager: AppWidgetManager, id: Int, views: RemoteViews, text: String): Float {
        val options = appWidgetManager.getAppWidgetOptions(id)
        val maxWidth: Float = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * 2.0f
        val maxHeight: Float = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) * 2.0f

        var size = Math.min(maxWidth, maxHeight)

        var found = false

        for (i in 0 until 5) {
            // The loop stops on the pass after the text first fits; with size 0 the remaining
            // passes still run.
            if (found && size != 0.0f) { break }

            val bounds = Rect()
            val paint = Paint().apply {
                textSize = size
            }

            paint.getTextBounds(text, 0, text.length, bounds)

            val (width, height) =  Pair(bounds.width().toFloat(), bounds.height().toFloat())

            // When both dimensions overflow, the smaller ratio is used, so a single scaling brings
            // both within the limits.
            if (width > maxWidth || height > maxHeight) {
                if (width > maxWidth && height > maxHeight) {
                    size *= Math.min(maxWidth / width, maxHeight / height)
                } else if (width > maxWidth) {
                    size *= maxWidth / width
                } else if (height > maxHeight) {
                    size *= maxHeight / height
                }
                found = false
            } else {
                found = true
            }
        }

        // After five passes the last scaled size is returned even if the last measurement still
        // overflowed.
        return size
    }

    private fun updateSmallWidget(context: Context, appWidgetManager: AppWidgetManager, id: Int) {
        val views = RemoteViews(context.packageName, R.layout.message_preview_widget_small)

        // Tapping the small widget opens that package's launch activity; if the package is not
        // installed, no click handler is set.
        val intent = context.packageManager.getLaunchIntentForPackage("org.telegram.messenger")
        if (intent != null) {
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
            views.setOnClickPendingIntent(R.id.widget_main_layout, pendingIntent)
        }

        // chatCountString is the preferred text: the full count unless shortVariant is set.
        // messageCountString is the short fallback.
        val chatCountString = if (widgetConfigs[id]?.shortVariant == true) {
            if (widgetConfigs[id]?.messagesInsteadOfChats == true) {
                TelegramWidgetService.shortMessageCount(MessageType.MESSAGES)
            } else {
                TelegramWidgetService.shortMessageCount(MessageType.CHATS)
            }
        } else TelegramWidgetService.shortMessageCount(MessageType.FULL)

        val messageCountString = if (widgetConfigs[id]?.messagesInsteadOfChats == true) {
            TelegramWidgetService.shortMessageCount(MessageType.MESSAGES)
        } else {
            TelegramWidgetService.shortMessageCount(MessageType.CHATS)
        }

        val biggerSize = fitSmallWidgetText(context, appWidgetManager, id, views, chatCountString)

        // biggerSize is in pixels and is converted with UnitConversion.pxToDp before the 16 dp
        // test. If the preferred text would be that small, the fallback is fitted instead, and a
        // fallback size of 0 blanks the count.
        if (UnitConversion.pxToDp(biggerSize, context) <= 16) {
            val smallerSize = fitSmallWidgetText(context, appWidgetManager, id, views, messageCountString)

            if (smallerSize > 0) {
                views.setTextViewTextSize(R.id.messageCount, TypedValue.COMPLEX_UNIT_PX, smallerSize)
                views.setTextViewText(R.id.messageCount, messageCountString)
            } else {
                views.setTextViewText(R.id.messageCount, "")
            }
        } else {
            views.setTextViewTextSize(R.id.messageCount, TypedValue.COMPLEX_UNIT_PX, biggerSize)
            views.setTextViewText(R.id.messageCount, chatCountString)
        }


        appWidgetManager.updateAppWidget(id, views)
    }

    private fun updateLargeWidget(context: Context, appWidgetManager: AppWidgetManager, id: Int) {
        // Update the widgets via the service
        val views = RemoteViews(context.packageName,
            if (widgetConfigs[id]?.lightTheme == true) R.layout.message_preview_widget_light
            else R.layout.message_preview_widget
        )

        // Only the header opens the app here; taps on list items go through the broadcast template
        // set below.
        val intent = context.packageManager.getLaunchIntentForPackage("org.telegram.messenger")
        if (intent != null) {
            val pendingIntent = PendingIntent.getActivity(context, 0, intent, 0)
            views.setOnClickPendingIntent(R.id.widget_header, pendingIntent)
        }

        // Tells the host that the list data changed, so the list's adapter is asked to reload its
        // items.
        appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.widget_content_list)

        views.setTextViewText(R.id.widget_header_messages, TelegramWidgetService.messageCount)

        val serviceIntent = Intent(context, TelegramWidgetService::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
            // Intent.filterEquals ignores extras, so encoding the whole intent, id included, into
            // its data makes each widget's adapter intent distinct. Without it, widgets could
            // share one adapter.
            data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
        }

        views.setRemoteAdapter(R.id.widget_content_list, serviceIntent)


        /* Pending Intent after user clicks on widget items. */
        val clickIntent = Intent(context, TelegramWidget::class.java).apply {
            action = "eu.zalbero.telegramwidget.message_clicked"
            data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
        }

        // Request code 0 with FLAG_UPDATE_CURRENT means all widgets share, and overwrite, one
        // template PendingIntent.
        val clickPendingIntentTemplate = PendingIntent.getBroadcast(
            context,
            0,
            clickIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        views.setPendingIntentTemplate(R.id.widget_content_list, clickPendingIntentTemplate)

        /* Changing the Image */
        synchronized(NotificationListener.postUpdateThreadLock) {
            if (TelegramWidgetService.conversations.size == 0) {
                views.setViewVisibility(R.id.widget_content_list, View.GONE)
                // setImageViewIcon needs API 23, so the logo is changed only from that level up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    views.setImageViewResource(R.id.widget_logo, R.drawable.unofficial_telegram_metro)
                }
            } else {
                views.setViewVisibility(R.id.widget_content_list, View.VISIBLE)
                val firstConversation = TelegramWidgetService.conversations[0]

                // With displayAvatar off, the logo keeps whatever the layout defines.
                if (widgetConfigs[id]?.displayAvatar == true) {
                    // it is okay to use image view resources here because this means the conversation doesn't have an icon
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (firstConversation.icon != null) {
                            views.setImageViewIcon(R.id.widget_logo, firstConversation.icon)
                        } else {
                            views.setImageViewResource(R.id.widget_logo, R.drawable.unofficial_telegram_metro)
                        }
                    }
                }
            }
        }

        appWidgetManager.updateAppWidget(id, views)
    }

    /**
     * Shows the permission notification while the listener is not running and removes it
     * otherwise; widgets is whatever count the caller passes.
     */
    private fun checkNotificationServiceRunning(context: Context, widgets: Int) {
        if (!NotificationListener.running(context)) {
            NotificationListener.createPermissionNotification(context, widgets)
        } else {
            NotificationListener.removePermissionNotification(context, widgets)
        }
    }

    companion object {
        /**
         * Shared by every provider instance in the process and lost when the process ends, after
         * which updateWidget rebuilds entries from preferences.
         */
        val widgetConfigs: MutableMap<Int, TelegramWidgetConfig> = HashMap()

        /**
         * Sends the same ACTION_APPWIDGET_UPDATE broadcast the host would, listing every placed
         * id, so onUpdate redraws all of them.
         */
        fun requestUpdate(context: Context) {
            debugPrint("Requesting update...")

            val intent = Intent(context, TelegramWidget::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE

            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(ComponentName(context, TelegramWidget::class.java))
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            context.sendBroadcast(intent)
        }
    }

}
