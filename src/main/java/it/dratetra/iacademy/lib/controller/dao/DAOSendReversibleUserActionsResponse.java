/*
 * Response holding a status and the per-course results of sending reversible user actions.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.List;

public class DAOSendReversibleUserActionsResponse {
	public List<DAOUpdateReversibleUserActionsResponseCourses> courses;
	public String status;
}
