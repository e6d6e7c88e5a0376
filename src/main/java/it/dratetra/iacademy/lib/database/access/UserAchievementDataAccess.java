/*
 * Keeps user achievement records in t_user_achievements and tracks which ones still have to be
 * sent, through the ChangeState ordinal stored in PersistanceState. grantUserAchievement reads an
 * achievement through AchievementDataAccess and copies its score, group name and credits into a
 * new record with a random UUID and the current time, saved as CS_NEW. getUserAchievements returns
 * the CS_NEW rows, and setUserAchievementSend sets the given identifiers back to CS_UNCHANGED.
 * Achieved is written with DateTimeUtils.getLocaleDateTime and read back as a long through
 * getUTCDateTimeStringWithMillis.
 */
package it.dratetra.iacademy.lib.database.access;

import android.content.ContentResolver;
import android.content.ContentValues;

import it.dratetra.iacademy.lib.DateTimeUtils;
import it.dratetra.iacademy.lib.controller.dao.DAOAchievement;
import it.dratetra.iacademy.lib.controller.dao.DAOUserAchievement;
import it.dratetra.iacademy.lib.controller.provider.CursorEntity;
import it.dratetra.iacademy.lib.database.tables.UserAchievementsTable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserAchievementDataAccess extends AbstractDataAccess {

	public final String TAG = "UserAchDA";
	
	/**
	 * Rows store the ordinal, so reordering these constants would change the meaning of rows
	 * already saved.
	 */
	public enum ChangeState {
		CS_UNCHANGED,
		CS_NEW,
		CS_STATE_CHANGED,
		CS_DELETED
	}
	
	public UserAchievementDataAccess(ContentResolver r) {
		super(r, "t_user_achievements");
	}
	
	public List<DAOUserAchievement> getUserAchievements() {
		List<DAOUserAchievement> ret = new ArrayList<DAOUserAchievement>();
		
		// The filter value is the ordinal as text, so only rows with PersistanceState 1 are
		// returned.
		CursorEntity e = query(UserAchievementsTable.COLUMNS, "PersistanceState=?",
				new String[] { Integer.toString(ChangeState.CS_NEW.ordinal())}, null);
		while (!e.isAfterLast()) {
			ret.add(readUserAction(e));
			e.nextEntity();
		}
		e.close();
		
		return ret;
	}
	
	/**
	 * Fills only the identifier, achievement identifier and achieved time; score, group name and
	 * credits are not read.
	 */
	public DAOUserAchievement readUserAction(CursorEntity e) {
		DAOUserAchievement a = new DAOUserAchievement();
		
		a.identifier = e.getString("Identifier");
		a.achievement_identifier = e.getString("AchievementIdentifier");
		a.achieved = DateTimeUtils.getUTCDateTimeStringWithMillis(e.getLong("Achieved"));
		
		return a;
	}
	
	public void setUserAchievementSend(List<DAOUserAchievement> achievements) {
		if (achievements == null || achievements.size() == 0)
			return;		// nothing to do
		
		// Two achievements give "Identifier in (? ,?)". The empty case returns above, so the
		// repeat count is never negative.
		String where =  "Identifier in (? " + StringUtils.repeat(",?", achievements.size()-1) + ")";
		String[] values = new String[achievements.size()];
			
		for (int i = 0; i < achievements.size(); i++) {
			values[i] = achievements.get(i).identifier;
		}
		
		ContentValues cv = new ContentValues();
		cv.put("PersistanceState", ChangeState.CS_UNCHANGED.ordinal());
		update(where, values, cv);
		
	}
	
	public void deleteUserAchievementSend(String achievement_identifier) {
		if (StringUtils.isEmpty(achievement_identifier))
		{
			return;		// Nothing to do
		}
		
		// Matches the user record's own Identifier column, not AchievementIdentifier.
		delete("Identifier =?", new String [] {achievement_identifier});
	}

	public DAOAchievement grantUserAchievement(String achievement_id) {
		AchievementDataAccess ada  = new AchievementDataAccess(_resolver);
		DAOAchievement a = ada.getAchievement(achievement_id);

		DAOUserAchievement userAchievement = new DAOUserAchievement();
		userAchievement.identifier = UUID.randomUUID().toString();
		userAchievement.achievement_identifier = a.identifier;
		userAchievement.achieved = DateTimeUtils.getUTCDateTimeStringWithMillis(System.currentTimeMillis());
		userAchievement.score = a.score;
		userAchievement.score_groupname = a.score_groupname;
		userAchievement.credits = a.credits;
		
		insertOrUpdateUserAchievement(userAchievement, UserAchievementDataAccess.ChangeState.CS_NEW);
		
		// Returns the achievement that was read, not the user record created from it.
		return a;
	}
	
	public void insertOrUpdateUserAchievement(DAOUserAchievement a, ChangeState changestate) {
		ContentValues cv = new ContentValues();
		
		cv.put("AchievementIdentifier", a.achievement_identifier);
		
		cv.put("Score", a.score);
		cv.put("ScoreGroupname", a.score_groupname);
		cv.put("Credits", a.credits);
		
		cv.put("Achieved", DateTimeUtils.getLocaleDateTime(a.achieved));
		cv.put("PersistanceState", changestate.ordinal());

		// Every save also overwrites PersistanceState with the given state. When no row matches,
		// Identifier is added and the row is inserted.
		int ret = update("Identifier=?",  new String[] { String.valueOf(a.identifier)},cv);
		
		if (ret == 0) {
			cv.put("Identifier", a.identifier);
			insert(cv);
		}
		
		
		
	}
}
