/*
 * Room data-access interface that inserts chat rows and reads one routing key's history as
 * LiveData, newest first by created_at.
 */
package com.draritra.toolboxchile.ui.meu_customer.chat

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface ChatDao {
    @Insert
    fun addChatMessage(message: ChatEntity)
    @Query("SELECT * FROM chat WHERE routingKey = :routingKey ORDER BY created_at DESC")
    fun getChatHistory(routingKey: String): LiveData<List<ChatEntity>>
    /**
     * Clears the whole chat table, whatever the routing key.
     */
    @Query("DELETE FROM chat")
    fun delChat()
}
