/*
 * Message response that adds a list of achievements to the inherited content, status and syncdate.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.List;

public class DAOGetAchievementsMessageResponse extends DAOGetMessageResponse {
	public List<DAOAchievement> achievements;
}
