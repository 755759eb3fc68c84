/*
 * Converts between the ChatMessage domain type and the ChatMessageDB storage type. The message
 * type enum becomes a string and back, using the three var fields as the stored spellings. The two
 * mapChatMessage overloads copy the other fields unchanged.
 */
package com.draritra.toolboxchile.ui.meu_customer.chat

import com.draritra.toolboxchile.meu_customer.objects.ChatMessage

class ChatMapper {
    /**
     * These spellings are mutable. If one changes after rows are stored, those rows no longer
     * match it and read back as LEAVE.
     */
    var join: String = "JOIN"
    var chat: String = "CHAT"
    var leave: String = "LEAVE"

    fun convertMessageType(type: ChatMessage.MessageType) : String {
        return when(type) {
            ChatMessage.MessageType.CHAT -> chat
            ChatMessage.MessageType.JOIN -> join
            ChatMessage.MessageType.LEAVE -> leave
        }
    }

    /**
     * Matching is exact, so any unmatched string, such as lowercase "chat", becomes LEAVE.
     */
    fun convertMessageType(type: String) : ChatMessage.MessageType {
        return when(type) {
            chat ->         ChatMessage.MessageType.CHAT
            join ->         ChatMessage.MessageType.JOIN
            else ->         ChatMessage.MessageType.LEAVE
        }
    }

    fun mapChatMessage(message: ChatMessage) : ChatMessageDB {
        return ChatMessageDB(
            type =      convertMessageType(message.type),
            content =   message.content,
            origin =    message.origin,
            sender =    message.sender,
            topicRoute = message.topicRoute,
            createdAt = message.createdAt,
        )
    }

    fun mapChatMessage(message: ChatMessageDB) : ChatMessage {
        return ChatMessage(
            convertMessageType(message.type),
            message.content,
            message.origin,
            message.sender,
            message.topicRoute,
            message.createdAt,
        )
    }
}
