/*
 * Base response carrying content, status and syncdate strings, extended by the typed responses.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOGetMessageResponse {
	public String content;
	public String status;
	public String syncdate;
}
