/*
 * Plain holder for a task's fields, with no logic.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOTask {
	public String identifier;
	public String reference_id;
	public String value;
	public int operation;
	public int task_type;
	public String course_identifier;
	public String updated_at;
}
