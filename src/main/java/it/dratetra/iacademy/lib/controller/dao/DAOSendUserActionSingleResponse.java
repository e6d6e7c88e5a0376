/*
 * Result for one sent user action: its status, identifier and the action returned.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOSendUserActionSingleResponse {
	public String status;
	public String identifier;
	public DAOUserAction useraction;
}
