/*
 * Stores tasks in the t_tasks table through the inherited query, update, insert and delete
 * helpers. insertOrUpdateTask makes the stored tasks of one achievement match a given list. It
 * first deletes the achievement's rows whose Identifier is not in the list, then updates each
 * listed task by Identifier and inserts it when no row changed. getTasks reads from a joined
 * content URI whose rows carry a t_user_actions_Identifier column, and keeps only tasks without a
 * matching user action, turning each row into a bean with readUserTasks.
 */
package it.dratetra.iacademy.lib.database.access;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import it.dratetra.iacademy.lib.controller.beans.TaskBean;
import it.dratetra.iacademy.lib.controller.dao.DAOTask;
import it.dratetra.iacademy.lib.controller.provider.CursorEntity;
import it.dratetra.iacademy.lib.controller.provider.IAContentProvider;
import it.dratetra.iacademy.lib.database.tables.TasksTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TasksDataAccess extends AbstractDataAccess {

	public final String TAG = "TasksDA";
	
	private Uri joinedUri;
	
	public TasksDataAccess(ContentResolver r) {
		super (r, "t_tasks");
		joinedUri =IAContentProvider.getContentUri("t_tasks_user_action_joined");
	}
	
	/**
	 * The tasks from the server override the local values.
	 */
	public void insertOrUpdateTask(List<DAOTask> tasks, String achievement_identifier) {
		
		String w = "AchievementIdentifier =? ";
		
		if (tasks.size()> 0) {
			// Builds one placeholder per task, so three tasks give "( ? , ? , ? )". With an empty
			// list the clause is left out, and the delete then removes every task of the
			// achievement.
			w += " and Identifier not in ( ? " + StringUtils.repeat(" , ? ", tasks.size()-1) + ")";
		}
		
		// Slot 0 fills the AchievementIdentifier placeholder, and the task identifiers follow in
		// list order to match the "not in" placeholders.
		String[] params = new String[tasks.size()+1];
		
		params[0] = achievement_identifier;
		for (int i= 0; i < tasks.size(); i++) {
			params[i+1] = tasks.get(i).identifier;
		}
		delete(w, params);
		
		
		for (DAOTask t : tasks) {
			ContentValues cv = new ContentValues();
			cv.put("TaskType", t.task_type);
			cv.put("Value", t.value);
			cv.put("Operation", t.operation);
			
			cv.put("CourseIdentifier", t.course_identifier);
			cv.put("ReferenceId", t.reference_id);
			cv.put("AchievementIdentifier", achievement_identifier);
			
			// A zero row count means the task is not stored yet, so Identifier is added to the
			// same values only for the insert.
			int ret = update("Identifier=?",  new String[] { String.valueOf(t.identifier)},cv);
			
			if (ret == 0) {
				cv.put("Identifier", t.identifier);
				insert(cv);
			}
			
		}
	}

	public List<TaskBean> getTasks(String course_id,
			String reference_id, boolean include_dead) {
		
		List<TaskBean> ret = new ArrayList<TaskBean>();
		
		String [] columns = TasksTable.COLUMNS_JOINED_USER_ACTIONS;
		String where = "t_tasks.CourseIdentifier=? and (" +
				"t_tasks.ReferenceId =? or " +
				"t_tasks.TaskType = 1)";
		
		
		CursorEntity e = query(joinedUri, columns, where, new String[] {course_id, reference_id}, null);
		
		while (!e.isAfterLast()) {
			
			// we only add the task if there is no real userbasedaction matching the task.
			// tasks of a type other than 0 are only included if the "dead" flag is set.
			if (e.isNull("t_user_actions_Identifier") 
					&& (e.getInt("TaskType") == 0 || include_dead)) {
				ret.add(readUserTasks(e));
				Log.d(TAG, "UserTasks with none UserAction:" + e.getString("Identifier"));
				
			} 
			else
			{
				Log.d(TAG, "UserTasks with UserAction:" + e.getString("Identifier"));
			}
			
			// Reached on both branches; without it the loop would never end.
			e.nextEntity();
		}
		e.close();
		
		return ret;
	}
	
	/**
	 * Columns are read by name, so the cursor must project every one of them, as the joined column
	 * set in getTasks does.
	 */
	public TaskBean readUserTasks(CursorEntity e) {
		TaskBean t = new TaskBean();
		
		t.course_identifier = e.getString("CourseIdentifier");
		t.identifier = e.getString("Identifier");
		t.task_type = e.getInt("TaskType");
		t.value = e.getString("Value");
		t.operation = e.getInt("Operation");
		t.reference_id = e.getString("ReferenceId");
		t.achievement_identifer = e.getString("AchievementIdentifier");
		
		return t;
	}
}
