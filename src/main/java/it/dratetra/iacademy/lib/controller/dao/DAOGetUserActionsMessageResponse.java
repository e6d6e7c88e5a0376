/*
 * Message response that adds a list of user actions to the inherited content, status and syncdate.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.List;

public class DAOGetUserActionsMessageResponse extends DAOGetMessageResponse {
	public List<DAOUserAction> useractions;
}
