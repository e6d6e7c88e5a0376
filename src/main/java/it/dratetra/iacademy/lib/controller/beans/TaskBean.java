/*
 * Plain holder for a task's fields, with no logic.
 */
package it.dratetra.iacademy.lib.controller.beans;

public class TaskBean {
	public String identifier;
	public String reference_id;
	public String achievement_identifer;
	public String value;
	public int operation;
	public int task_type;
	public String course_identifier;
	
}
