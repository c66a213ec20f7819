package eu.zalbero.telegrammessagepreview2

import android.content.Context

/**
 * In-memory settings for one widget. isSmall and wasSaved are never stored: isSmall comes from the
 * widget size, and wasSaved from whether the lightTheme key exists.
 */
class TelegramWidgetConfig {

    var isSmall = false
    var messagesInsteadOfChats = false
    var shortVariant = false
    var lightTheme = false
    var wasSaved = false
    var forceLarge = false
    var forceSmall = false
    var displayAvatar = true

    /**
     * Saves the config to the preferences given the id of the widget and the context.
     *
     * @param context The context
     * @param id      The ID of the widget.
     */
    fun save(context: Context, id: Int) {
        val editor = context.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putBoolean(configKey(id,"lightTheme"),lightTheme)
        editor.putBoolean(configKey(id,"messagesInsteadOfChats"), messagesInsteadOfChats)
        editor.putBoolean(configKey(id,"shortVariant"), shortVariant)
        editor.putBoolean(configKey(id,"forceSmall"), forceSmall)
        editor.putBoolean(configKey(id, "forceLarge"), forceLarge)
        editor.putBoolean(configKey(id, "displayAvatar"), displayAvatar)
        debugPrint("Saving config for id = $id: messagesInsteadOfChats = $messagesInsteadOfChats, shortVariant = $shortVariant, lightTheme = $lightTheme, forceSmall = $forceSmall.")
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

    companion object {
        /**
         * Example: id 7 and "lightTheme" give "widget_7_lightTheme".
         */
        private fun configKey(id: Int, s: String): String = "${SETTINGS_PREF_WIDGET_CONFIG_PREFIX}${id}_${s}"

        /**
         * Loads a config from the shared preferences for the given id.
         *
         * @param context The context.
         * @param id      The ID of the requested widget.
         * @return The loaded TelegramWidgetConfig (or default values if the key is not in the preferences.)
         */
        fun load(context: Context, id: Int): TelegramWidgetConfig {
            val pref = context.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE)
            val config = TelegramWidgetConfig()
            // The lightTheme key alone marks the config as saved; save always writes it and clear
            // always removes it.
            config.wasSaved = pref.contains(configKey(id, "lightTheme"))
            config.messagesInsteadOfChats = pref.getBoolean(configKey(id,"messagesInsteadOfChats"), false)
            config.shortVariant = pref.getBoolean(configKey(id,"shortVariant"), false)
            config.lightTheme = pref.getBoolean(configKey(id,"lightTheme"), false)
            config.forceSmall = pref.getBoolean(configKey(id,"forceSmall"), false)
            config.forceLarge = pref.getBoolean(configKey(id, "forceLarge"), false)
            // A missing key yields true, as a newly constructed config starts with displayAvatar on.
            config.displayAvatar = pref.getBoolean(configKey(id, "displayAvatar"), true)

            debugPrint("Loading config for id = $id: messagesInsteadOfChats = ${config.messagesInsteadOfChats}, shortVariant = ${config.shortVariant}, lightTheme = ${config.lightTheme}, forceSmall = ${config.forceSmall}.")
            return config
        }

        /**
         * Clears the config.
         *
         * @param context The context.
         * @param id      the ID of the widget.
         */
        fun clear(context: Context, id: Int) {
            val editor = context.getSharedPreferences(SETTINGS_PREF_NAME, Context.MODE_PRIVATE).edit()
            editor.remove(configKey(id,"messagesInsteadOfChats"))
            editor.remove(configKey(id,"shortVariant"))
            editor.remove(configKey(id,"lightTheme"))
            editor.remove(configKey(id,"forceSmall"))
            editor.remove(configKey(id, "forceLarge"))
            editor.remove(configKey(id, "displayAvatar"))
            debugPrint("Cleared Widget Config for id = $id.")
            editor.apply()
        }
    }
}
