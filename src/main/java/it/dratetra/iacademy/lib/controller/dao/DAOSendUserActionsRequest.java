/*
 * Request that carries a list of user actions typed as the base action class.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.List;

public class DAOSendUserActionsRequest {
	public List<DAOUserActionBase> useractions;
}
