/*
 * Keeps the summary fields of a user message from a CursorEntity and lets callers refresh them
 * from a newer entity. syncBean compares the stored values with the entity and reports whether
 * anything changed, so callers can decide whether to redraw or save.
 */
package it.dratetra.iacademy.lib.controller.beans;

import it.dratetra.iacademy.lib.controller.provider.CursorEntity;

public class UserMessageBeanBase {

	public int id;
	public String subject;
	public boolean sticky;
	public Integer status;
	public long created_at;
	public String sender;

	public UserMessageBeanBase(CursorEntity entity) {
		id = entity.getInt("UserMessageId");
		subject = entity.getString("Subject");
		// Sticky is stored as an int column; only the value 1 becomes true, so 0, 2 or any other
		// value gives false.
		sticky = entity.getInt("Sticky") == 1;
		status = entity.getInt("State");		
		created_at = entity.getLong("CreatedAt");
		sender = entity.getString("Sender");
	}

	/**
	 * Returns true if at least one field was updated, false if the entity matched. Only id,
	 * subject, created_at, sender, sticky and status are touched.
	 */
	public boolean syncBean(CursorEntity entity) {

		boolean result = false;
		
		// A different UserMessageId means a different message, so subject, created_at and sender
		// are re-read as a group; when the id is unchanged those three are kept even if the entity
		// differs.
		if (id != entity.getInt("UserMessageId")) {
			id = entity.getInt("UserMessageId");
			subject = entity.getString("Subject");
			created_at = entity.getLong("CreatedAt");
			sender = entity.getString("Sender");
			result = true;			
		}
		
		
		if(sticky != (entity.getInt("Sticky") == 1)) {
			sticky = (entity.getInt("Sticky") == 1);
			result = true;
		}
		// status must be non-null here because intValue() unboxes it; the constructor sets it from
		// the State column.
		if (status.intValue() != entity.getInt("State")) {
			status = entity.getInt("State");
			result = true;
		}

		return result;
	}
}
