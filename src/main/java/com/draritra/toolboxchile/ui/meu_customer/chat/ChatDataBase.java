package com.draritra.toolboxchile.ui.meu_customer.chat;

import androidx.room.RoomDatabase;

/**
 * Abstract Room database. chatDao() is its only accessor.
 */
public abstract class ChatDataBase extends RoomDatabase {
    public abstract ChatDao chatDao();
}
