/*
 * Extends UserMessageBeanBase with the full message content read from the same CursorEntity. The
 * base constructor runs first and fills id, subject, sticky, status, created_at and sender; this
 * class then adds the body, customer group and sender id columns.
 */
package it.dratetra.iacademy.lib.controller.beans;

import it.dratetra.iacademy.lib.controller.provider.CursorEntity;

public class UserMessageBean extends UserMessageBeanBase {
	public int _id;
	public int message_id;
	public String body;
	public String customergroup;
	public Integer customergroupid;
	public Integer senderId;
	public Integer changeState;

	public UserMessageBean(CursorEntity entity) {
		// Must stay first, as Java requires; it fills the inherited summary fields from the same
		// entity.
		super(entity);
		_id = entity.getInt("_id");
		message_id = entity.getInt("MessageId");
		body = entity.getString("Body");
		customergroup = entity.getString("Customergroup");
		customergroupid = entity.getInt("CustomergroupId");
		// The base constructor already set sender from the same Sender column, so this assigns the
		// same value again.
		sender = entity.getString("Sender");		
		senderId = entity.getInt("SenderId");
		changeState = entity.getInt("ChangeState");
	}
}
