package it.dratetra.iacademy.lib.database.access;

import android.content.ContentResolver;
import android.content.ContentValues;

import it.dratetra.iacademy.lib.controller.dao.DAOAchievement;
import it.dratetra.iacademy.lib.controller.provider.CursorEntity;
import it.dratetra.iacademy.lib.database.tables.AchievementsTable;

/**
 * Accessor for t_achievements. The tasks of an achievement are written through its own
 * TasksDataAccess on the same resolver.
 */
public class AchievementDataAccess extends AbstractDataAccess {
    public final String TAG = "AchievementDA";
    private TasksDataAccess mTasksDataAccess;

    public  AchievementDataAccess(ContentResolver resolver) {
        super(resolver, "t_achievements");
        mTasksDataAccess = new TasksDataAccess(resolver);
    }


    /**
     * Liest ein Achievement bei angegebener Id aus der Datenbank und gibt das geladene DAO Objekt zurück.
     * Kann ein Achievement nicht gefunden werden, wird ein leeres DAO Objekt zurückgegeben
     * @param AchievementIdentifier
     */
    public DAOAchievement getAchievement(String AchievementIdentifier){

        CursorEntity cursor = query(AchievementsTable.COLUMNS, "Identifier =? ", new String[]{AchievementIdentifier}, null);
        DAOAchievement achievement = new DAOAchievement();

        // Only the first matching row is read. With no match, every field keeps its DAOAchievement
        // default.
        if (!cursor.isAfterLast()) {
            achievement.identifier = cursor.getString("Identifier");
            achievement.title = cursor.getString("Title");
            achievement.groupname = cursor.getString("Groupname");
            achievement.condition = cursor.getInt("Condition");
            achievement.description = cursor.getString("Description");
            achievement.score = cursor.getLong("Score");
            achievement.score_groupname = cursor.getString("ScoreGroupname");
            achievement.credits = cursor.getLong("Credits");
            achievement.imagepath_large = cursor.getString("ImagefileLarge");
            achievement.imagepath_small = cursor.getString("ImagefileSmall");
            achievement.imagepath_large_deactivated = cursor.getString("ImagefileLargeDeactivated");
            achievement.imagepath_small_deactivated = cursor.getString("ImagefileSmallDeactivated");
            achievement.sort_order = cursor.getLong("SortOrder");
        }

        cursor.close();
        return achievement;
    }

    /**
     * Fügt ein Achievement in die Datenbank ein oder Updatet es. Gleichzeitig werden auch alle Tasks eingefügt oder geupdatet
     * @param achievement
     */
    public void insertOrUpdateAchievement(DAOAchievement achievement){
        ContentValues values = new ContentValues();

        values.put("Title", achievement.title);
        values.put("Groupname", achievement.groupname);

        // wenn absichtlich auf 0 gesetzt wurde, steht die Anzahl der zugehörigen Tasks drin
        values.put("Condition", achievement.condition == 0 ? achievement.tasks.size():achievement.condition);

        values.put("Description", achievement.description);
        values.put("Score", achievement.score);
        values.put("ScoreGroupname", achievement.score_groupname);
        values.put("Credits", achievement.credits);
        values.put("ImagefileSmall", achievement.imagepath_small);
        values.put("ImagefileLarge", achievement.imagepath_large);
        values.put("ImagefileSmallDeactivated", achievement.imagepath_small_deactivated);
        values.put("ImagefileLargeDeactivated", achievement.imagepath_large_deactivated);
        values.put("SortOrder", achievement.sort_order);

        // Update first, keyed by Identifier. Only when no row changed is the Identifier added and
        // a new row inserted, so the key is never rewritten by an update.
        if(update("Identifier=?", new String[] { String.valueOf(achievement.identifier) },values) == 0) {
            values.put("Identifier", achievement.identifier);
            insert(values);
        }

        // die Untertasks in einem Rutsch in die Datenbank packen
        mTasksDataAccess.insertOrUpdateTask(achievement.tasks, achievement.identifier);
    }

    /**
     * prüft, ob ein Achievement seine Conditions neu erfüllt hat und es daher freigegeben werden muss
     * @param AchievementIdentifier
     */
    public boolean IsAchievementNewlyFullFilled(String AchievementIdentifier){
        // Stays true unless the completed task count is below the condition.
        boolean result = true;

        // zuerst feststellen, ob das Achievement schon freigegeben ist
        int condition = -1;
        String[] paramsAchievement = new String[]{AchievementIdentifier};

        CursorEntity cursor = query(new String[]{}, "select t_achievements.Condition, t_user_achievements.Identifier as t_user_achievements_Identifier from t_achievements " +
                "left join t_user_achievements on t_user_achievements.AchievementIdentifier = t_achievements.Identifier where t_achievements.Identifier =?", paramsAchievement, null);
        boolean achievement_set = false;
        // If the achievement row is missing, condition stays -1. Any count, including 0, reaches
        // it, so the method then returns true.
        if(!cursor.isAfterLast()) {
            condition = cursor.getInt("Condition");
            achievement_set = !cursor.isNull("t_user_achievements_Identifier");
        }
        cursor.close();

        // das Achievement ist schon freigegeben worden -> es kann nicht mehr neu erfüllt sein
        if (achievement_set){
            return false;
        }


        // Counts the tasks of this achievement that have a user action with the same course,
        // reference id and action type. E.g. condition 3 with count 2 gives false, and count 3
        // gives true.
        cursor = query(new String[]{}, "select COUNT(*) as count_achievements from t_achievements " +
                "join t_tasks on t_tasks.AchievementIdentifier = t_achievements.Identifier " +
                "join t_user_actions on t_user_actions.CourseIdentifier = t_tasks.CourseIdentifier and t_user_actions.ReferenceId = t_tasks.ReferenceId and t_user_actions.ActionType = t_tasks.TaskType " +
                "where t_achievements.Identifier =?",paramsAchievement,null);
        if(!cursor.isAfterLast()) {
            if (cursor.getInt("count_achievements") < condition){
                result = false;
            }
        }
        cursor.close();

        return result;
    }
}
