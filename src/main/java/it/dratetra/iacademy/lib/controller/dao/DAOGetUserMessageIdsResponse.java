/*
 * Web response that adds a sync date and the read, unread, deleted and sticky message id lists.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOGetUserMessageIdsResponse extends DAOWebResponse {
	public String syncdate;
	public DAOUserMessageIds user_message_ids;
}
