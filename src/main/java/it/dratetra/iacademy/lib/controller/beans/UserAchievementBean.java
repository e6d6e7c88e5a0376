/*
 * Holds one user-achievement row from a CursorEntity, copying six named columns into public
 * fields. achieved, score and credits are boxed Long fields filled from getLong.
 */
package it.dratetra.iacademy.lib.controller.beans;

import it.dratetra.iacademy.lib.controller.provider.CursorEntity;

public class UserAchievementBean {
	public String identifier;
	public String achievement_identifier;
	public Long achieved;
	public Long score;
	public String score_groupname;
	public Long credits;
	
	/**
	 * Each field comes from the column of the same concept, for example AchievementIdentifier into
	 * achievement_identifier.
	 */
	public UserAchievementBean(CursorEntity entity) {
		identifier = entity.getString("Identifier");
		achievement_identifier = entity.getString("AchievementIdentifier");
		achieved = entity.getLong("Achieved");
		score = entity.getLong("Score");
		score_groupname = entity.getString("ScoreGroupname");
		credits = entity.getLong("Credits");
	}
}
