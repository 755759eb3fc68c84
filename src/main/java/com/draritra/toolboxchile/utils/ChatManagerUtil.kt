/*
 * Keeps a chat session for one routing key: connect repeatedly subscribes to a STOMP message queue
 * and turns each incoming payload into a ChatMessage that is stored locally and handed to the
 * caller's callback. A Room database holds the history, which is read back as LiveData per routing
 * key and written or cleared in coroutines on the given scope. The timer, the current subscription
 * and the joinChat flag are shared by connect, its timer task and destroy. Call destroy after
 * connect to disconnect and to stop both the timer and the subscription.
 */
package com.draritra.toolboxchile.utils

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.room.Room
import com.google.gson.Gson
import com.draritra.lib.client.StompMessage
import com.draritra.toolboxchile.meu_customer.objects.ChatMessage
import com.draritra.toolboxchile.meu_customer.utils.Utils
import com.draritra.toolboxchile.ui.meu_customer.chat.ChatDao
import com.draritra.toolboxchile.ui.meu_customer.chat.ChatDataBase
import com.draritra.toolboxchile.ui.meu_customer.chat.ChatEntity
import com.draritra.toolboxchile.ui.meu_customer.chat.ChatMapper
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import rx.Subscriber
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * mContext is used only for its application context when the database is built, and scope runs
 * every database write.
 */
class ChatManagerUtil(protected var mContext: Context, private val scope: CoroutineScope): ChatManager {

    /**
     * Stays null until the first timer run assigns it.
     */
    protected var MQ: MQRequestMovistar? = null
    private var timerTask: TimerTask? = null
    private var timer: Timer? = null
    internal var gson = Gson()
    /**
     * Starts true so early subscriptions carry the JOIN payload, and turns false once a message
     * from the current user comes back.
     */
    internal var joinChat = true
    private var routingKey: String? = null
    private var chatDao: ChatDao? = null
    private var counter = 0
    /**
     * Holds the active Rx chain so that the next timer run or destroy can unsubscribe it.
     */
    private var subscription: rx.Subscription? = null

    /**
     * allowMainThreadQueries lets DAO calls run on the main thread without Room throwing.
     */
    init {
        val db = Room.databaseBuilder(mContext.applicationContext,
            ChatDataBase::class.java, "chat-database")
            .allowMainThreadQueries()
            .build()
        chatDao = db.chatDao()
    }

    override fun connect(user: String, routingKey: String, chatCallback: ChatCallback) {
        // Stored so that onNext can recognise messages sent by this user.
        Utils.setCurrentUser(user)
        this.routingKey = routingKey
        val join = ChatMessage()
        join.content = ""
        join.type = ChatMessage.MessageType.JOIN
        join.sender = user
        join.topicRoute = routingKey
        join.origin = "app"
        join.createdAt = Date().time
        // Serialized once, so every timer run reuses the same JSON and its createdAt stays the
        // connect time.
        val msgJoinJson = gson.toJson(join)

        // A timer is scheduled only when no shared chat instance exists; destroy clears it so a
        // later connect schedules again. The running timer is replaced, never orphaned.
        if(MQRequestMovistar.getmInstanceChat() == null) {
            stopTimer()
            timer = Timer()
            timerTask = object : TimerTask() {
                override fun run() {

                    // Read again on each run rather than once in connect.
                    MQ = MQRequestMovistar.getInstanceChat()

                    // The JOIN payload is sent only while joinChat is true. timeout errors the
                    // stream after 60 s without a message, and repeat resubscribes only after
                    // completion. The new chain replaces the previous one, so each message is
                    // stored and handed on once.
                    val previous = subscription
                    subscription = MQ!!.subscribeQueueChat(routingKey, if (joinChat) msgJoinJson else null)
                        .timeout(60, TimeUnit.SECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .repeat()
                        .subscribe(object : Subscriber<StompMessage>() {
                            override fun onCompleted() {

                            }

                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                            }

                            override fun onNext(stompMessage: StompMessage) {

                                val payload = stompMessage.payload
                                val chatMessage = gson.fromJson(payload, ChatMessage::class.java)

                                // After this, later timer runs subscribe with null instead of the
                                // JOIN JSON.
                                if (Utils.getCurrentUser() == chatMessage.sender) joinChat = false

                                // Only CHAT messages are written to the database; JOIN and other
                                // types reach the callback but are not stored.
                                if (chatMessage.type == ChatMessage.MessageType.CHAT) {
                                    saveMessage(chatMessage, routingKey)
                                }
                                chatCallback.receiveMessage(chatMessage)
                            }
                        })
                    // The old chain is cancelled only after the field points to the new one, so
                    // destroy always sees the latest chain.
                    previous?.unsubscribe()
                }
            }
            // The first run starts at once (delay 0) and then repeats every 30 s, half the 60 s
            // timeout.
            timer!!.schedule(timerTask!!, 0, 30000) //period in milliseconds
        }
    }

    /**
     * Timer.cancel also drops the scheduled task, and nulling the field makes a second call do
     * nothing.
     */
    fun stopTimer() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
    }

    /**
     * Returns the launched Job; the insert runs on the scope's dispatcher and is keyed by the
     * given routing key.
     */
    override fun saveMessage(chatMessage: ChatMessage, routingKey: String) = scope.launch {
        chatDao!!.addChatMessage(
            ChatEntity(
                routingKey = routingKey,
                chatMessage = ChatMapper().mapChatMessage(chatMessage)
            )
        )
    }

    /**
     * Room's LiveData emits again when rows change, so messages saved by onNext reach observers.
     */
    override fun getMessages(routingKey: String): LiveData<List<ChatEntity>>? {
        return chatDao!!.getChatHistory(routingKey)
    }

    /**
     * delChat takes no routing key, so what it removes depends on the DAO query.
     */
    override fun deleteMessages() = scope.launch {
        chatDao!!.delChat()
    }

    /**
     * Disconnects through getInstanceChat before the instance is cleared, and stops the timer
     * before dropping the subscription so that no later scheduled run replaces it.
     */
    override fun destroy() {
        MQRequestMovistar.getInstanceChat().disconnectStompChat()
        MQRequestMovistar.setmInstanceChat(null)
        stopTimer()
        subscription?.unsubscribe()
        subscription = null
    }
}
