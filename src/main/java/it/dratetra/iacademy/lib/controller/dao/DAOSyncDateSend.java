/*
 * Sync entry that adds client info, created empty with has_local_changes false.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOSyncDateSend extends DAOSyncDate {
	public DAOClientInfo clientinfo = new DAOClientInfo();
}
