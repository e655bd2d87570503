package app.superchat

/** Room list filters, each with its display label. */
enum class RoomListFilter(val label: String) {
    All("\u0412\u0441\u0435"),
    Unread("\u041d\u0435\u043f\u0440\u043e\u0447\u0438\u0442\u0430\u043d\u043d\u044b\u0435"),
    Groups("\u0413\u0440\u0443\u043f\u043f\u044b"),
}
