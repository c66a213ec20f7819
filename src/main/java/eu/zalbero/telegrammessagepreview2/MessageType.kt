/*
 * Enumerates four content kinds: full, chats, messages, or nothing.
 */
package eu.zalbero.telegrammessagepreview2

enum class MessageType {
    FULL, CHATS, MESSAGES, NOTHING;
}
