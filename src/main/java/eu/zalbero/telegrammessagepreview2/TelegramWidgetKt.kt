@file:JvmName("TelegramWidgetKt")

package eu.zalbero.telegrammessagepreview2

/**
 *  Controls whether the message count is to be determined before by using a regular expression on the content text/big text or not.
 */
const val USE_REGEX_FOR_MESSAGE_COUNT = true

const val NOTIFICATION_CHANNEL_ID = "TelegramWidgetNotification"


/**
 * Debug flag.
 */
const val DEBUG = true



/**
 * Prints the given string via System.out if debug flag is set to true.
 *
 * @param message The string to print out to the log.
 */
fun debugPrint(message: String) {
    // DEBUG is a compile-time constant. Callers still build the message string even when nothing
    // is printed.
    if (DEBUG) {
        System.out.println(message)
    }
}
