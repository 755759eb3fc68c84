/*
 * Interface through which a chat client passes each incoming ChatMessage to its receiver.
 */
package com.draritra.toolboxchile.utils

import com.draritra.toolboxchile.meu_customer.objects.ChatMessage

interface ChatCallback{

    fun receiveMessage(message: ChatMessage)
}
