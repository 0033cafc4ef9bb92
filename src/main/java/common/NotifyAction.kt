/*
 * Main is the only action, and its value "main" is what tap intents carry.
 */
package common

/**
 * The value travels as the "notify_action" extra of the intents that open MainActivity.
 */
enum class NotifyAction(val value: String) {
    Main("main")
}
