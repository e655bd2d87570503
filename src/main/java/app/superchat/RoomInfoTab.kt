/*
 * Four tabs, each carrying a label string written as Unicode escapes.
 */
package app.superchat

enum class RoomInfoTab(val label: String) {
    People("\u041b\u044e\u0434\u0438"),
    Media("\u041c\u0435\u0434\u0438\u0430"),
    Links("\u0421\u0441\u044b\u043b\u043a\u0438"),
    Files("\u0424\u0430\u0439\u043b\u044b"),
}
