/*
 * Plain holder for a user achievement; achieved and updated_at are kept as strings.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOUserAchievement {
	public String identifier;
	public String achievement_identifier;
	public String achieved;
	public Long score;
	public String score_groupname;
	public Long credits;
	public String group;
	public String updated_at;
}
