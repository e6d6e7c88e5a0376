/*
 * Response holding a status and a list of per-course reversible user actions.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.List;

public class DAOUpdateReversibleUserActionsResponse {
	public List<DAOCourseReversableUserActions> courses;
	public String status;
}
