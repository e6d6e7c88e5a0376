/*
 * Response holding an overall status and one result per sent user action.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.List;

public class DAOSendUserActionResponse {
	public String status;
	public List<DAOSendUserActionSingleResponse> useractions;
}
