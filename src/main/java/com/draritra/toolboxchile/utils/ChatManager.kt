/*
 * Chat backend contract: connect with user, routing key and callback, store and read messages per
 * routing key, clear them, then release everything with destroy.
 */
package com.draritra.toolboxchile.utils

import androidx.lifecycle.LiveData
import com.draritra.toolboxchile.meu_customer.objects.ChatMessage
import com.draritra.toolboxchile.ui.meu_customer.chat.ChatEntity
import kotlinx.coroutines.Job

interface ChatManager {

    fun connect(user: String, routingKey: String, chatCallback: ChatCallback)

    fun saveMessage(chatMessage: ChatMessage, routingKey: String): Job?

    fun getMessages(routingKey: String): LiveData<List<ChatEntity>>?

    fun deleteMessages(): Job?

    fun destroy()
}
