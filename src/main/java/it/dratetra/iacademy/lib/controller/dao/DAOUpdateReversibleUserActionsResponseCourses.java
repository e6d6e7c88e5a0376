/*
 * Per-course result of updating reversible user actions, with its dates, actions and a content
 * string. isConflicted reports whether that content marks a conflict.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.List;

public class DAOUpdateReversibleUserActionsResponseCourses {
	
	public String build_id;
	public String course_id;
	public String last_reset_created;
	public String last_useraction_created;
	public List<DAOUserActions> useractions;
	public String content;
	
	/**
	 * True only when content is exactly "conflict", compared case-sensitively; a null content
	 * throws NullPointerException.
	 */
	public boolean isConflicted() {
		if(this.content.equals("conflict"))
			return true;
		else
			return false;
	}

}
