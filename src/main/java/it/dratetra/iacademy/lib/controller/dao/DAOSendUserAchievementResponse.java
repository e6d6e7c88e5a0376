/*
 * Response holding an overall status and one result per sent user achievement.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.List;

public class DAOSendUserAchievementResponse {
	public String status;
	public List<DAOSendUserAchievementSingleResponse> user_achievements;
}
