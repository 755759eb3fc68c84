/*
 * Android ViewModel that hands chat connection, message storage and teardown to one
 * ChatManagerUtil.
 */
package com.draritra.toolboxchile.ui.meu_customer.chat

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope

import com.draritra.toolboxchile.meu_customer.objects.ChatMessage
import com.draritra.toolboxchile.utils.ChatCallback
import com.draritra.toolboxchile.utils.ChatManagerUtil

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Built with viewModelScope, which is cancelled when this ViewModel is cleared.
     */
    val chatManagerUtil: ChatManagerUtil =  ChatManagerUtil(application, viewModelScope)

    fun connect(
        user: String,
        routingKey: String,
        chatCallback: ChatCallback
    ) {
        chatManagerUtil.connect(user, routingKey, chatCallback)
    }

    fun getChats(routingKey: String) : LiveData<List<ChatEntity>> {
        // The !! throws NullPointerException if getMessages returns null.
        return chatManagerUtil.getMessages(routingKey)!!
    }

    fun saveChats(chatMessage: ChatMessage, routingKey: String) {
        chatManagerUtil.saveMessage(chatMessage, routingKey)
    }

    fun delChats() {
        chatManagerUtil.deleteMessages()
    }

    /**
     * Ends the session through destroy. Stored messages are removed only by delChats.
     */
    fun disconnect() {
        chatManagerUtil.destroy()
    }
}
