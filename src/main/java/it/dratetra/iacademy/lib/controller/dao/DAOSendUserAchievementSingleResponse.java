/*
 * Result for one sent user achievement: its identifier, status and the achievement returned.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOSendUserAchievementSingleResponse {
	public String identifier;
	public DAOUserAchievement user_achievement;
	public String status;
}
