/*
 * Storage shape of a chat message, embedded in ChatEntity and also declared as its own message
 * table.
 */
package com.draritra.toolboxchile.ui.meu_customer.chat

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * createdAt is this table's primary key, so two messages with the same timestamp cannot both be
 * kept here.
 */
@Entity(tableName = "message")
data class ChatMessageDB(
    @ColumnInfo(name = "type")          var type : String,
    @ColumnInfo(name = "content")       var content: String,
    @ColumnInfo(name = "origin")        var origin: String,
    @ColumnInfo(name = "sender")        var sender: String,
    @ColumnInfo(name = "topicRoute")    var topicRoute : String,
    @PrimaryKey @ColumnInfo(name = "created_at")   var createdAt: Long,
)
