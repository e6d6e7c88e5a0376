/*
 * User action that adds a build identifier to the base action fields.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOUserAction extends DAOUserActionBase {
	public String build_identifier;
}
