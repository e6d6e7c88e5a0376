/*
 * Holds one client-side flag, has_local_changes, which starts false.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOClientInfo {
	public boolean has_local_changes = false;
}
