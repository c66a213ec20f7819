@file:JvmName("TelegramWidgetConfigKt")

package eu.zalbero.telegrammessagepreview2

/**
 * Name of the Shared Preferences
 */
const val SETTINGS_PREF_NAME = "eu.zalbero.eu.telegramwidget"

/**
 * Prefix of the widget config keys in preferences.
 */
const val SETTINGS_PREF_WIDGET_CONFIG_PREFIX = "widget_"
