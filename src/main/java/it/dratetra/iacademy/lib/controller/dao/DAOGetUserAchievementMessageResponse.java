/*
 * Message response that adds a list of user achievements to the inherited content, status and
 * syncdate.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.List;

public class DAOGetUserAchievementMessageResponse extends DAOGetMessageResponse{
	public List<DAOUserAchievement> user_achievements;
}
