/*
 * Mutable record of one notification, filled through setters; user can be set but has no getter,
 * and the read flag is read through wasRead.
 */
package com.draritra.toolboxchile.objects;

/**
 * A notification sent to the technician, as listed by the server.
 */
public class Notification {
    private String idNotification;
    private String date;
    private String user;
    private String message;
    /**
     * Starts false, so a notification counts as unread until setRead(true) is called.
     */
    private boolean read;

    public String getIdNotification() {
        return idNotification;
    }

    public void setIdNotification(String idNotification) {
        this.idNotification = idNotification;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean wasRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
