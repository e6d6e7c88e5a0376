/*
 * Keeps server-provided user messages in the t_user_message table and tracks local read, sticky
 * and delete changes that still have to be reported. Server data is upserted by UserMessageId with
 * ChangeState reset to CS_UNCHANGED. Local edits set ChangeState to CS_STATE_CHANGED or
 * CS_DELETED, and getChangedState gathers them into a status request. resetChangeState or
 * deleteMessagesOnDb then clear the flags or the rows.
 */
package it.dratetra.iacademy.lib.database.access;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.util.Log;

import it.dratetra.iacademy.lib.controller.dao.DAOSetUserMessageStatusRequest;
import it.dratetra.iacademy.lib.controller.dao.DAOUserMessage;
import it.dratetra.iacademy.lib.controller.dao.DAOUserMessageIds;
import it.dratetra.iacademy.lib.controller.provider.CursorEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class UserMessageDataAccess extends AbstractDataAccess {
    public final String TAG = "UserMessageDA";

    /**
     * Stored by ordinal in the State column, so S_UNREAD is 0 and S_READ is 1.
     */
    public enum State {
        S_UNREAD,
        S_READ,
        S_NONE_EXISTENT
    }

    /**
     * Stored by ordinal in the ChangeState column. CS_UNCHANGED is written on upsert and by
     * resetChangeState; CS_STATE_CHANGED and CS_DELETED mark pending local changes.
     */
    public enum ChangeState {
        CS_UNCHANGED,
        CS_NEW,
        CS_STATE_CHANGED,
        CS_DELETED
    }

    public UserMessageDataAccess(ContentResolver contentResolver) {
        super(contentResolver, "t_user_message");
    }

    /**
     * The update keyed by UserMessageId runs first; UserMessageId is added and a row inserted only
     * when no row matched. ChangeState becomes CS_UNCHANGED either way, so a pending local change
     * for that message is overwritten.
     */
    public void insertOrUpdateUserMessage(DAOUserMessage userMessage) {
        ContentValues values = new ContentValues();
        values.put("MessageId", userMessage.message_id);
        values.put("Subject", userMessage.subject);
        values.put("Body", userMessage.body);
        // created_at is parsed as UTC in the form yyyy-MM-dd'T'HH:mm:ss'Z'. A null or unparseable
        // value is logged and stored as 0.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Long time = 0L;
        try {
            time = sdf.parse(userMessage.created_at).getTime();
        } catch (Exception e) {
            Log.e(TAG, "Exception while parsing date:" + userMessage.created_at, e);
        }
        values.put("CreatedAt", time);

        // Group and sender columns are written only when present, so an update with them null
        // keeps the stored values.
        if (userMessage.customergroup != null) {
            values.put("Customergroup", userMessage.customergroup.name);
            values.put("CustomergroupId", userMessage.customergroup.id);
        }
        values.put("State", userMessage.status);
        if (userMessage.sender != null) {
            values.put("Sender", userMessage.sender.name);
            values.put("SenderId", userMessage.sender.id);
        }
        values.put("Sticky", userMessage.sticky);
        values.put("ChangeState", ChangeState.CS_UNCHANGED.ordinal());
        if (update("UserMessageId=?", new String[]{String.valueOf(userMessage.id)}, values) == 0) {
            values.put("UserMessageId", userMessage.id);
            insert(values);
        }
    }

    /**
     * Returns true when at least one row was updated, and false for an unknown id. Without
     * changeSendState only the local state changes and nothing is flagged for reporting.
     */
    public boolean changeState(int userMessageId, State newState, boolean changeSendState) {
        ContentValues cv = new ContentValues();
        cv.put("State", newState.ordinal());
        if (changeSendState) {
            cv.put("ChangeState", ChangeState.CS_STATE_CHANGED.ordinal());
        }
        return update("UserMessageId=?", new String[]{String.valueOf(userMessageId)}, cv) > 0 ? true : false;
    }

    /**
     * Scans rows with ChangeState above CS_UNCHANGED. A message goes to read only when it is
     * CS_STATE_CHANGED and S_READ, and to deleted when it is CS_DELETED. A state-changed message
     * that is unread, or that changed only in stickiness, ends up in neither list.
     */
    public DAOSetUserMessageStatusRequest getChangedState() {
        DAOSetUserMessageStatusRequest daoSetUserMessageStatusRequest = new DAOSetUserMessageStatusRequest();
        daoSetUserMessageStatusRequest.user_message_ids.read = new ArrayList<>();
        daoSetUserMessageStatusRequest.user_message_ids.deleted = new ArrayList<>();

        CursorEntity cursorEntity = query(new String[]{"UserMessageId", "State", "ChangeState"}, "ChangeState >? ", new String[]{String.valueOf(ChangeState.CS_UNCHANGED.ordinal())}, null);
        while (!cursorEntity.isAfterLast()) {
            if (cursorEntity.getInt("ChangeState") == ChangeState.CS_STATE_CHANGED.ordinal() && cursorEntity.getInt("State") == State.S_READ.ordinal())
                daoSetUserMessageStatusRequest.user_message_ids.read.add(cursorEntity.getInt("UserMessageId"));
            else if (cursorEntity.getInt("ChangeState") == ChangeState.CS_DELETED.ordinal())
                daoSetUserMessageStatusRequest.user_message_ids.deleted.add(cursorEntity.getInt("UserMessageId"));
            cursorEntity.nextEntity();

        }
        cursorEntity.close();
        return daoSetUserMessageStatusRequest;
    }

    /**
     * Stores sticky as 1 or 0, and serverRequestPending also flags the row CS_STATE_CHANGED.
     */
    public boolean changeSticky(int messageId, boolean sticky, boolean serverRequestPending) {
        ContentValues values = new ContentValues();
        values.put("Sticky", sticky ? 1 : 0);
        if (serverRequestPending) {
            values.put("ChangeState", ChangeState.CS_STATE_CHANGED.ordinal());
        }
        return update("UserMessageId=?", new String[]{String.valueOf(messageId)}, values) > 0 ? true : false;
    }

    /**
     * The row stays in the table and is only flagged CS_DELETED, so getChangedState reports it.
     */
    public boolean deleteMessageByFlag(int userMessageId) {
        ContentValues cv = new ContentValues();
        cv.put("ChangeState", ChangeState.CS_DELETED.ordinal());
        return update("UserMessageId=?", new String[]{String.valueOf(userMessageId)}, cv) > 0 ? true : false;
    }

    /**
     * Clearing the delete flag sets CS_STATE_CHANGED rather than CS_UNCHANGED, so the message is
     * reported as read again if its State is S_READ.
     */
    public boolean unDeleteMessageByFlag(int userMessageId) {
        ContentValues cv = new ContentValues();
        cv.put("ChangeState", ChangeState.CS_STATE_CHANGED.ordinal());
        return update("UserMessageId=?", new String[]{String.valueOf(userMessageId)}, cv) > 0 ? true : false;
    }

    public boolean deleteMessagesOnDb(List<Integer> messageIds) {
        // A null or empty list returns true without touching the table. The id test is repeated
        // and joined with " or ", e.g. two ids give "UserMessageId =?  or UserMessageId =? ". The
        // result is true if any row was deleted.
        if (messageIds == null || messageIds.size() == 0) return true;
        String whereCond = StringUtils.repeat("UserMessageId =? ", " or ", messageIds.size());
        String[] whereArgs = new String[messageIds.size()];
        int i = 0;
        for (Integer messageId : messageIds) {
            whereArgs[i++] = String.valueOf(messageId);
        }
        return delete(whereCond, whereArgs) > 0 ? true : false;
    }

    public boolean resetChangeState(List<Integer> messageIds) {
        if (messageIds == null || messageIds.size() == 0) return true;
        ContentValues values = new ContentValues();
        values.put("ChangeState", ChangeState.CS_UNCHANGED.ordinal());
        String whereCond = StringUtils.repeat("UserMessageId =? ", " or ", messageIds.size());
        String[] whereArgs = new String[messageIds.size()];
        int i = 0;
        for (Integer messageId : messageIds) {
            whereArgs[i++] = String.valueOf(messageId);
        }
        // True only when the updated row count equals the list size, so an unknown id or a
        // duplicate in the list gives false even though the matching rows were reset.
        return update(whereCond, whereArgs, values) == messageIds.size() ? true : false;
    }

    public void deleteAllMessages() {
        // Passes no selection and no arguments, so no row is filtered out and pending changes are
        // dropped too.
        delete(null, null);
    }

    /**
     * Lists the ids of all rows, including rows flagged CS_DELETED. Any State other than S_READ
     * counts as unread, and sticky ids are listed regardless of read state.
     */
    public DAOUserMessageIds getUserMessageIdsFromDb() {
        DAOUserMessageIds ids = new DAOUserMessageIds();
        ids.read = new ArrayList<>();
        ids.unread = new ArrayList<>();
        ids.sticky = new ArrayList<>();
        CursorEntity cursorEntity = query(new String[]{"UserMessageId", "State", "Sticky"}, null, null, null);
        while (!cursorEntity.isAfterLast()) {
            if (cursorEntity.getInt("State") == State.S_READ.ordinal())
                ids.read.add(cursorEntity.getInt("UserMessageId"));
            else
                ids.unread.add(cursorEntity.getInt("UserMessageId"));
            if (cursorEntity.getInt("Sticky") == 1) {
                ids.sticky.add(cursorEntity.getInt("UserMessageId"));
            }
            cursorEntity.nextEntity();
        }
        cursorEntity.close();
        return ids;
    }
}
