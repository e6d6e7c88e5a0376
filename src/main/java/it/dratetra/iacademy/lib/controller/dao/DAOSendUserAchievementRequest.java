/*
 * Request that carries the list of user achievements to send.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.List;

public class DAOSendUserAchievementRequest {
	public List<DAOUserAchievement> user_achievements;
}
