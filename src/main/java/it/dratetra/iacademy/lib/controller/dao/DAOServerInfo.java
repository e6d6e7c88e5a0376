/*
 * Holds the last reset date and last user action date for a sync entry.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOServerInfo {
	public String last_reset_created;
	public String last_useraction_created;
}
