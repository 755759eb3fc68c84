/*
 * Room database holding only the chat table at schema version 1, reached through chatDao.
 */
package com.draritra.toolboxchile.ui.meu_customer.chat;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {ChatEntity.class}, version = 1, exportSchema = false)
public abstract class ChatDataBase extends RoomDatabase {
    public abstract ChatDao chatDao();
}
