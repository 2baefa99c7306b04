package ru.oblavan.socials

enum class UserStatusType {
    ONLINE, AFK, OFFLINE;

    companion object {
        // Any status string the server may send that is not ONLINE or AFK counts as OFFLINE.
        fun getTypeWithStatus(status: String): UserStatusType = entries.firstOrNull { it.name == status } ?: OFFLINE
    }
}
