package it.dratetra.iacademy.lib.database.access;

import android.content.ContentResolver;
import android.content.ContentValues;

import it.dratetra.iacademy.lib.controller.dao.DAOSyncDate;
import it.dratetra.iacademy.lib.controller.provider.CursorEntity;

import java.util.HashMap;
import java.util.List;

public class SyncInfoDataAccess extends AbstractDataAccess
{
	public final String TAG = "SyncInfoDA";
	
	public SyncInfoDataAccess(ContentResolver r) {
		super(r, "t_syncinfos");
	}
	
	/**
	 * Returns each build's stored ErrorCount keyed by build id, and fills the build's server dates
	 * in place as a side effect. Builds without a row get count 0 and the fallback dates.
	 */
	public HashMap<String, Integer> getSyncInfos(List<DAOSyncDate> builds) {
		HashMap<String, Integer> errorcounts = new HashMap<String, Integer>();
	
		for (DAOSyncDate build : builds) {
			String[] columns = new String[]{ "LastServerActionCreated", "LastServerResetCreated", "ErrorCount"};
			CursorEntity e = query( columns, "BuildIdentifier =?", new String[] { build.build_id }, null);
			
			// A cursor that is not after last has at least one row. Only that first row is read.
			if (!e.isAfterLast()) {
				build.serverinfo.last_reset_created = e.getString("LastServerResetCreated", "2000-01-01T00:00:00.000Z");
				build.serverinfo.last_useraction_created = e.getString("LastServerActionCreated", "2000-01-01T00:00:00.000Z");
				
				errorcounts.put(build.build_id, e.getInt("ErrorCount"));
			} else {
				errorcounts.put(build.build_id, 0);
				
				build.serverinfo.last_reset_created = "2000-01-01T00:00:00.000Z";
				build.serverinfo.last_useraction_created = "2000-01-01T00:00:00.000Z";
			}
			
			e.close();
		}
		
		return errorcounts;
	}


	/**
	 * Test of the conflict flag on a build.
	 * @param build Build ID
	 * @return conflict flag
	 */
	public boolean isConflicted(String build){
		CursorEntity e = query( 
				new String[]{"Conflicted"}, 
				"BuildIdentifier =?", 
				new String[] { build }, null);

		if (!e.isAfterLast()){
			int result = e.getInt("Conflicted");
			e.close();
			// Only the stored value 1 counts as conflicted.
			return result == 1;
		}

		e.close();
		return false;
	}


	public void insertOrUpdate(DAOSyncDate syncDate) {
		ContentValues cv = new ContentValues();
		cv.put("LastServerActionCreated", syncDate.serverinfo.last_useraction_created);
		cv.put("LastServerResetCreated", syncDate.serverinfo.last_reset_created);
		
		int ret = update("BuildIdentifier =?", new String[] {syncDate.build_id}, cv);
		
		// An insert happens only when no row matched. The new row gets the key columns and starts
		// with Conflicted and ErrorCount at 0.
		if (ret == 0) {
			cv.put("BuildIdentifier", syncDate.build_id);
			cv.put("CourseIdentifier", syncDate.course_id);
			cv.put("Conflicted", 0);
			cv.put("ErrorCount", 0);
			insert(cv);
		}
	}
	
	public void setError(DAOSyncDate syncDate, int errorcount) {
		ContentValues cv = new ContentValues();
		cv.put("LastServerActionCreated", syncDate.serverinfo.last_useraction_created);
		cv.put("LastServerResetCreated", syncDate.serverinfo.last_reset_created);
		// The caller passes the count it last read, for example from getSyncInfos. Passing 2
		// stores 3.
		cv.put("ErrorCount", errorcount + 1);
		cv.put("ErrorDate", System.currentTimeMillis());
		
		int ret = update("BuildIdentifier =?", new String[] {syncDate.build_id}, cv);
		
		if (ret == 0) {
			cv.put("BuildIdentifier", syncDate.build_id);
			cv.put("CourseIdentifier", syncDate.course_id);
			insert(cv);
		}
	}
	
	
	/**
	 * Reads the current count first. The value -1 is a marker for "no row", since a stored count
	 * is never below zero here.
	 */
	public void IncError(String build_id, String course_id) {
		int count = -1;
		CursorEntity e = query(
				new String[]{"ErrorCount"}, 
				"BuildIdentifier=?", 
				new String[] {build_id}, 
				null
				);
		if (!e.isAfterLast()) {
			count = e.getInt("ErrorCount");
			
		}
		e.close();
		
		ContentValues cv = new ContentValues();
		if (count == -1) {
			// There is no error message for the build. In this case we add the initial error count.
			cv.put("ErrorCount", 1);
			// And, of course, the initial error time - when we first encounter an error.
			cv.put("ErrorDate", System.currentTimeMillis());
			
			cv.put("CourseIdentifier", course_id);
			cv.put("BuildIdentifier", build_id);
			insert(cv);
		}
		else
		{
			// An error count for this build does exist. Now we must distinguish between the first
			// error message in a serial of error encounters and just incrementing the counter. To
			// know that, we can test if we have 0 here.
			cv.put("ErrorCount", count + 1);
			// ErrorDate is stamped only when a run of errors starts from zero, so it keeps the
			// time of the first error in the run. For example, counts 0, 1, 2 stamp the date once,
			// on the step to 1.
			if (count == 0)
				cv.put("ErrorDate", System.currentTimeMillis());
			 
			update("BuildIdentifier =?", new String[] {build_id}, cv);
		}
	}

	/**
	 * Setting or resetting the conflict flag on a build. If the entry does not exist yet, create a new
	 * one for this.
	 * @param conflict New conflict flag
	 * @param build Build ID
	 * @param course corresponding Course ID
	 */
	public void setConflicted(boolean conflict, String build, String course) {
		ContentValues cv = new ContentValues();
		cv.put("Conflicted", conflict ? 1 : 0);

		// When the flag is cleared and no row exists, nothing is inserted. A missing row already
		// reads as not conflicted in isConflicted.
		int result = update("BuildIdentifier =?", new String[] {build}, cv);
		// If the update has failed and we're setting the conflict flag, then we nevertheless
		// possibly have to create the entry. We do that by inserting an entry with default values.
		// If we're resetting the flag, then we can leave the default values in place.
		if (result == 0 && conflict){
			cv.put("LastServerResetCreated", "2000-01-01T00:00:00.000Z");
			cv.put("LastServerActionCreated", "2000-01-01T00:00:00.000Z");
			cv.put("HasLocalChanges", 1);
			cv.put("ErrorDate", 0);
			cv.put("ErrorCount", 0);
			cv.put("BuildIdentifier", build);
			cv.put("CourseIdentifier", course);

			insert(cv);
		}
	}
	
	
	public void resetErrors(String build_id) {
		ContentValues cv = new ContentValues();
		cv.put("ErrorCount", 0);
		cv.put("ErrorDate", 0);

		update("BuildIdentifier =?", new String[] {build_id}, cv);			
	}
	
	
	public boolean hasErrors(String build_id) {
		
		CursorEntity e =  query(
				new String[] { "BuildIdentifier" }, 
				"BuildIdentifier = ? and ErrorCount > 0", 
				new String[] {build_id}, null);
	
		// True only if the row exists and its ErrorCount is above zero.
		boolean ret = !e.isAfterLast();
		e.close();
		
		return ret;
	}

	public void setSyncDates(String lastSystemReset,
			String lastSystemAction, String build, String course,
			boolean resetErrors) {
		// Maps one flag onto three. With resetErrors true, HasLocalChanges and Conflicted are set
		// to 0 and the error columns are cleared. With false, both flags are set to 1 and the
		// error columns are left untouched.
		setSyncDates(lastSystemReset, lastSystemAction, build, course, 
				!resetErrors, resetErrors, !resetErrors);
		
	}


	public void clearSyncDates(String build) {
		delete("BuildIdentifier =? ", new String[] {build});
	}
	
	//Set the SyncDates. If a null is given, the column will not be affected. missing columns are filled with
	//defaults like 0....
	public void setSyncDates(String lastSystemReset,
			String lastSystemAction, String build, String course, Boolean changes, Boolean reseterrors, Boolean conflict) {
		
		ContentValues cv = new ContentValues();
		
		cv.put("LastServerResetCreated", lastSystemReset);
		cv.put("LastServerActionCreated", lastSystemAction);
		if (changes != null) {
			cv.put("HasLocalChanges", changes ? 1 : 0);
		}
		if (conflict != null) {
			cv.put("Conflicted", conflict ? 1 : 0);
		}
		if (reseterrors != null && reseterrors) {
			cv.put("ErrorDate", 0);
			cv.put("ErrorCount", 0);
		}
		
		int ret = update("BuildIdentifier =?", new String[] {build}, cv);
		
		if (ret == 0) {
			cv.put("BuildIdentifier", build);
			cv.put("CourseIdentifier", course);
			insert(cv);
		}
	}
	
	
	public void setHasLocalChangesCreated(boolean changed, String build) {
		ContentValues cv = new ContentValues();
		cv.put("HasLocalChanges", changed);
		
		update("BuildIdentifier =?", new String[] {build}, cv);
	}

}
