/*
 * Room row for the chat table: a routing key plus an embedded ChatMessageDB whose fields become
 * columns of this same table.
 */
package com.draritra.toolboxchile.ui.meu_customer.chat

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat")
data class ChatEntity(
    // routing key of the chat
    @ColumnInfo(name = "routingKey") var routingKey: String,
    @Embedded @ColumnInfo(name = "chat_message") var chatMessage: ChatMessageDB,
) {
    /**
     * A null id lets Room assign the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Int? = null
}
