/*
 * Call history filter choices, each with a Russian label for display.
 */
package app.superchat

internal enum class CallHistoryFilter(val label: String) {
    All("Все"),
    Missed("Пропущенные"),
    Incoming("Входящие"),
    Outgoing("Исходящие"),
    Completed("Завершённые"),
}
