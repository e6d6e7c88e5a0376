/*
 * Pairs a user action update with its identifier and status.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOUserActions {
	public String identifier;
	public String status;
	public DAOUserActionUpdate useraction;
}
