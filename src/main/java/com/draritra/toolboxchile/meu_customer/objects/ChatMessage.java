/*
 * Mutable bean for chat messages. The no-argument constructor and setters let a message be filled
 * field by field, while the full constructor builds one in a single step. Getters and setters pass
 * values through unchanged.
 */
package com.draritra.toolboxchile.meu_customer.objects;

/**
 * A chat message exchanged as JSON with the MEU chat queue. createdAt is epoch milliseconds.
 */
public class ChatMessage {

    public enum MessageType {
        CHAT,
        JOIN,
        LEAVE
    }

    /**
     * type can hold only one of the three enum values, or null when it is left unset.
     */
    private MessageType type;
    private String content;
    private String origin;
    private String sender;
    private String topicRoute;
    /**
     * createdAt is a primitive long. A message built with the empty constructor, or filled without
     * this value, reads 0 instead of null.
     */
    private long createdAt;

    /**
     * Leaves every field at its default: null for type and the strings, and 0 for createdAt.
     */
    public ChatMessage() {
    }

    public ChatMessage(MessageType type, String content, String origin, String sender, String topicRoute, long createdAt) {
        this.type = type;
        this.content = content;
        this.origin = origin;
        this.sender = sender;
        this.topicRoute = topicRoute;
        this.createdAt = createdAt;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getTopicRoute() {
        return topicRoute;
    }

    public void setTopicRoute(String topicRoute) {
        this.topicRoute = topicRoute;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }
}
