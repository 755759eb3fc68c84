/*
 * Stores chat messages in a Room table through one insert adapter, one shared delete statement and
 * one observable query. Each ChatEntity is a routing key plus an embedded ChatMessageDB whose six
 * fields map to columns 3 to 8. Inserts run in a transaction with INSERT OR IGNORE, so a
 * conflicting row is dropped without an error. getChatHistory returns LiveData that runs its query
 * again whenever the chat table is invalidated, for example after addChatMessage or delChat.
 */
package com.draritra.toolboxchile.ui.meu_customer.chat;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class ChatDao_Impl implements ChatDao {
  /**
   * Owns the transactions, pooled statements and the invalidation tracker that all three
   * operations share.
   */
  private final RoomDatabase roomDatabase;

  private final EntityInsertionAdapter<ChatEntity> insertionAdapterOfChatEntity;

  private final SharedSQLiteStatement preparedStmtOfDelChat;

  public ChatDao_Impl(RoomDatabase __db) {
    this.roomDatabase = __db;
    this.insertionAdapterOfChatEntity = new EntityInsertionAdapter<ChatEntity>(__db) {
      @Override
      public String createQuery() {
        // Placeholders 1 to 8 follow the column list; OR IGNORE means a constraint conflict, such
        // as a repeated id, skips the new row silently.
        return "INSERT OR IGNORE INTO `chat` (`id`,`routingKey`,`type`,`content`,`origin`,`sender`,`topicRoute`,`created_at`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChatEntity value) {
        // A null id is bound as NULL instead of failing on unboxing.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.getId());
        }
        if (value.getRoutingKey() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRoutingKey());
        }
        final ChatMessageDB _tmpChatMessage = value.getChatMessage();
        if (_tmpChatMessage != null) {
          if (_tmpChatMessage.getType() == null) {
            stmt.bindNull(3);
          } else {
            stmt.bindString(3, _tmpChatMessage.getType());
          }
          if (_tmpChatMessage.getContent() == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindString(4, _tmpChatMessage.getContent());
          }
          if (_tmpChatMessage.getOrigin() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, _tmpChatMessage.getOrigin());
          }
          if (_tmpChatMessage.getSender() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpChatMessage.getSender());
          }
          if (_tmpChatMessage.getTopicRoute() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmpChatMessage.getTopicRoute());
          }
          // createdAt is a primitive long, so whenever the embedded message exists a number is
          // bound here, never NULL.
          stmt.bindLong(8, _tmpChatMessage.getCreatedAt());
        } else {
          // With no embedded message all six message columns get NULL, which getChatHistory turns
          // back into a null message.
          stmt.bindNull(3);
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
        }
      }
    };
    this.preparedStmtOfDelChat = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so the rows of every routing key are removed.
        final String _query = "Delete FROM chat";
        return _query;
      }
    };
  }

  @Override
  public void addChatMessage(final ChatEntity vehicles) {
    roomDatabase.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped and endTransaction rolls the insert
    // back.
    roomDatabase.beginTransaction();
    try {
      insertionAdapterOfChatEntity.insert(vehicles);
      roomDatabase.setTransactionSuccessful();
    } finally {
      roomDatabase.endTransaction();
    }
  }

  @Override
  public void delChat() {
    roomDatabase.assertNotSuspendingTransaction();
    // Taken from the shared pool before the transaction and handed back in finally, so it is
    // returned even when the delete throws.
    final SupportSQLiteStatement _stmt = preparedStmtOfDelChat.acquire();
    roomDatabase.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      roomDatabase.setTransactionSuccessful();
    } finally {
      roomDatabase.endTransaction();
      preparedStmtOfDelChat.release(_stmt);
    }
  }

  @Override
  public LiveData<List<ChatEntity>> getChatHistory(final String routingKey) {
    // Newest first; in SQLite a NULL created_at counts as smaller than any value, so such rows
    // come last in DESC order.
    final String _sql = "SELECT * FROM chat WHERE routingKey = ? ORDER BY created_at DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null key binds NULL, and "routingKey = NULL" matches no row in SQL, so the list comes back
    // empty.
    if (routingKey == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, routingKey);
    }
    // The callable runs again each time the chat table changes while the LiveData is observed;
    // false means it is not run inside a transaction.
    return roomDatabase.getInvalidationTracker().createLiveData(new String[]{"chat"}, false, new Callable<List<ChatEntity>>() {
      @Override
      public List<ChatEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(roomDatabase, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfRoutingKey = CursorUtil.getColumnIndexOrThrow(_cursor, "routingKey");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
          final int _cursorIndexOfSender = CursorUtil.getColumnIndexOrThrow(_cursor, "sender");
          final int _cursorIndexOfTopicRoute = CursorUtil.getColumnIndexOrThrow(_cursor, "topicRoute");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final List<ChatEntity> _result = new ArrayList<ChatEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final String _tmpRoutingKey;
            _tmpRoutingKey = _cursor.getString(_cursorIndexOfRoutingKey);
            final ChatMessageDB _tmpChatMessage;
            // The embedded message is null only when all six columns are NULL; a row with any one
            // of them set gets a message with the other fields null.
            if (_cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfContent) && _cursor.isNull(_cursorIndexOfOrigin) && _cursor.isNull(_cursorIndexOfSender) && _cursor.isNull(_cursorIndexOfTopicRoute) && _cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpChatMessage = null;
            } else {
              final String _tmpType;
              _tmpType = _cursor.getString(_cursorIndexOfType);
              final String _tmpContent;
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
              final String _tmpOrigin;
              _tmpOrigin = _cursor.getString(_cursorIndexOfOrigin);
              final String _tmpSender;
              _tmpSender = _cursor.getString(_cursorIndexOfSender);
              final String _tmpTopicRoute;
              _tmpTopicRoute = _cursor.getString(_cursorIndexOfTopicRoute);
              final long _tmpCreatedAt;
              _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
              _tmpChatMessage = new ChatMessageDB(_tmpType,_tmpContent,_tmpOrigin,_tmpSender,_tmpTopicRoute,_tmpCreatedAt);
            }
            // The constructor takes only the key and the message, so the id is set afterwards and
            // stays null for a NULL column.
            final ChatEntity _item = new ChatEntity(_tmpRoutingKey,_tmpChatMessage);
            final Integer _tmpId;
            if (_cursor.isNull(_cursorIndexOfId)) {
              _tmpId = null;
            } else {
              _tmpId = _cursor.getInt(_cursorIndexOfId);
            }
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The bound query is released to the pool only on finalization, so it lives as long as this
      // callable is reachable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
