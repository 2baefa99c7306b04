package ru.oblavan.data

/**
 * One message of `mss:messages`; senderId is a UUID string, createdOn an ISO offset date-time.
 */
class MssData(val chatId: String = "", val text: String = "", val senderId: String = "", val createdOn: String = "")
