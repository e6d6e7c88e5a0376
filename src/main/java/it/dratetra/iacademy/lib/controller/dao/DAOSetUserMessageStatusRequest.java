/*
 * Request carrying message ids grouped by state; the constructor creates an empty
 * DAOUserMessageIds so callers can fill its lists.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOSetUserMessageStatusRequest {
	public DAOUserMessageIds user_message_ids;

	public DAOSetUserMessageStatusRequest() {
		this.user_message_ids = new DAOUserMessageIds();
	}
}
