/*
 * Base set of user action fields shared by the action classes.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOUserActionBase {
	public String course_identifier;
	public String identifier;	
	public String reference_id;
	public String value;
	public String action_date;
	public int action_type;

}
