/*
 * Holds one course's reversible user actions with its build and course ids, the last reset and
 * action dates, and a conflict flag.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.List;

public class DAOCourseReversableUserActions {
	
	public String build_id;
	public String course_id;
	public String last_reset_created;
	public String last_useraction_created;
	public boolean conflict;
	public List<DAOUserActions> useractions;
	public String content;

}
