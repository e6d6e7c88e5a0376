/*
 * Stores and reads per-user course progress as rows of the t_user_actions table through the
 * content resolver, and tracks which rows still have to be sent. Each row's ActionType is a
 * number: rows with 0 or 1 are read back as task actions (DAOUserActionBase), and rows above 1 as
 * course actions that a course reset removes. Rows are written through insertOrUpdateUserAction
 * with PersistanceState set to a ChangeState ordinal. CS_NEW rows are found by the getNew... and
 * has... queries, and the setUserActionsSend and setUserActionSended methods move them on.
 * getModuleStates rebuilds module progress from the stored course rows, newest first.
 */
package it.dratetra.iacademy.lib.database.access;

import android.content.ContentResolver;
import android.content.ContentValues;

import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseData;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseDocument;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseModule;
import it.dratetra.iacademy.lib.DateTimeUtils;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Library.CourseCollection;
import it.dratetra.iacademy.lib.Library.CourseCollections;
import it.dratetra.iacademy.lib.Library.CourseFileInfo;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.SendReversableUserActionsAsyncTask;
import it.dratetra.iacademy.lib.Webrequests.Classes.UpdateManager;
import it.dratetra.iacademy.lib.controller.beans.TaskBean;
import it.dratetra.iacademy.lib.controller.dao.DAOUserAction;
import it.dratetra.iacademy.lib.controller.dao.DAOUserActionBase;
import it.dratetra.iacademy.lib.controller.provider.CursorEntity;
import it.dratetra.iacademy.lib.database.tables.UserActionsTable;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UserActionDataAccess extends AbstractDataAccess {
    public final String TAG = "UserAchDA";


    /**
     * Action codes are stored by ordinal in the ActionType column, so reordering or inserting
     * constants changes the meaning of existing rows and of the numeric filters in the queries: 2
     * to 5 for module state, above 1 for reversible actions, and 6 and up for flashcards.
     */
    public enum CourseAction {
        CourseModuleCompleted,
        CourseCompleted,
        CourseReset,
        CourseModuleTouched,
        CourseModuleDone,
        CourseModuleFailed,
        CourseFlashCardAnswered,
        CourseFlashCardReset,
        NotDefined;


        /**
         * Any state other than kDone, kTouched or kFailed, null included, maps to NotDefined
         * (ordinal 8).
         */
        public static CourseAction fromModuleState(UserData.ModuleState moduleState) {
            if (moduleState == UserData.ModuleState.kDone)
                return CourseModuleDone;
            else if (moduleState == UserData.ModuleState.kTouched)
                return CourseModuleTouched;
            else if (moduleState == UserData.ModuleState.kFailed)
                return CourseModuleFailed;
            else
                return NotDefined;
        }

    }

    /**
     * Stored by ordinal in the PersistanceState column. CS_NEW (1) marks rows not yet sent,
     * setUserActionsSend writes CS_UNCHANGED (0), and the setUserActionSended methods write
     * CS_STATE_CHANGED (2).
     */
    public enum ChangeState {
        CS_UNCHANGED,
        CS_NEW,
        CS_STATE_CHANGED,
        CS_DELETED
    }

    public UserActionDataAccess(ContentResolver contentResolver) {
        super(contentResolver, "t_user_actions");
    }

    /**
     * True when any row of any type or build is still CS_NEW. Only the Identifier column is
     * fetched, because the method only tests whether the result is empty.
     */
    public boolean hasTasksToUpdate() {
        CursorEntity cursorEntity = query(new String[]{"Identifier"}, "PersistanceState=? ", new String[]{Integer.toString(ChangeState.CS_NEW.ordinal())}, null);
        boolean results = !cursorEntity.isEmpty();
        cursorEntity.close();
        return results;
    }

    /**
     * Collects unsent rows with ActionType 0 or 1, reading only the base columns, so
     * BuildIdentifier and Value are left unset in the results.
     */
    public List<DAOUserActionBase> getNewTaskActions() {
        List<DAOUserActionBase> tasks = new ArrayList<>();
        CursorEntity cursorEntity = query(UserActionsTable.COLUMNS, "PersistanceState=? and ActionType in (0,1) ", new String[]{Integer.toString(ChangeState.CS_NEW.ordinal())}, null);
        while (!cursorEntity.isAfterLast()) {
            tasks.add(readUserActionBase(cursorEntity));
            cursorEntity.nextEntity();
        }
        cursorEntity.close();
        return tasks;
    }

    /**
     * Collects unsent course actions (ActionType above 1) with all columns, including build
     * identifier and value.
     */
    public List<DAOUserAction> getNewCourseActions() {
        List<DAOUserAction> courseTasks = new ArrayList<>();
        CursorEntity cursorEntity = query(UserActionsTable.COLUMNS, "PersistanceState=? and ActionType >1 ", new String[]{Integer.toString(ChangeState.CS_NEW.ordinal())}, null);
        while (!cursorEntity.isAfterLast()) {
            courseTasks.add(readUserAction(cursorEntity));
            cursorEntity.nextEntity();
        }
        cursorEntity.close();
        return courseTasks;
    }

    /**
     * Removes every course-action row of the build, whatever its PersistanceState, and leaves rows
     * with ActionType 0 or 1 in place.
     */
    public void deleteReversibleUserActions(String build_identifier) {
        delete("BuildIdentifier =? and ActionType >1", new String[]{build_identifier});
    }

    public void clearUserActions(String build_identifier, String course_identifier) {
        this.deleteReversibleUserActions(build_identifier);
    }

    /**
     * The delete must run before the reset row is saved: the reset has ActionType 2 and would
     * otherwise be removed with the other course rows. The reset row is CS_NEW with an empty
     * reference id, so insertOrUpdateUserAction matches it on course, build and type only.
     */
    public void resetUserActions(final String buildId, final String course_identifier, boolean sendNow) {
        deleteReversibleUserActions(buildId);
        saveUserAction(course_identifier, buildId, "", CourseAction.CourseReset.ordinal(), DateTimeUtils.getUTCDateTimeStringWithMillis(System.currentTimeMillis()), ChangeState.CS_NEW);
        // With sendNow set, a send task is queued, and its completion clears the stored sync dates
        // for this build.
        if (sendNow) {
            Globals.getUpdateManager().addTask(new SendReversableUserActionsAsyncTask() {
                @Override
                protected void onPostExecute(String msg) {
                    // Runs after the send finishes and clears this build's sync dates without
                    // looking at msg.
                    super.onPostExecute(msg);
                    SyncInfoDataAccess syncInfoDataAccess = new SyncInfoDataAccess(App.getContext().getContentResolver());
                    syncInfoDataAccess.clearSyncDates(buildId);
                }
            });
        }
    }

    /**
     * Fills moduleStates, cleared first, with the newest state of each module for the course and
     * build of courseData. Rows arrive newest first, and each module keeps the first state seen.
     * Once a CourseReset row has been passed, every older module entry is recorded as kUntouched.
     * Example: Done(m1), then CourseReset, then Touched(m2) gives m1 kDone and m2 kUntouched. A
     * row, a reset row included, counts only when its ReferenceId resolves to a module of
     * courseData.
     */
    public void getModuleStates(CourseData courseData, Hashtable<String, UserData.ModuleState> moduleStates) {
        moduleStates.clear();
        CursorEntity cursorEntity = query(UserActionsTable.COLUMNS, "CourseIdentifier=? and BuildIdentifier=? and ActionType in (2,3,4,5)", new String[]{courseData.courseLicense.mCidString, courseData.courseLicense.mBidString}, "ActionDate desc");
        boolean resetFound = false;
        while (!cursorEntity.isAfterLast()) {
            CourseModule module = courseData.GetModuleById(cursorEntity.getString("ReferenceId"));
            if (module != null) {
                // Indexing values() works because the query limits ActionType to 2..5, all of them
                // valid ordinals.
                CourseAction courseAction = CourseAction.values()[cursorEntity.getInt("ActionType")];
                String moduleId = module.getModuleId();

                // A reset row whose module already has an entry does not set resetFound.
                if (!moduleStates.containsKey(moduleId)) {
                    switch (courseAction) {
                        case CourseReset:
                            resetFound = true;
                            break;
                        case CourseModuleDone:
                            moduleStates.put(moduleId, resetFound == true ? UserData.ModuleState.kUntouched : UserData.ModuleState.kDone);
                            break;
                        case CourseModuleTouched:
                            moduleStates.put(moduleId, resetFound == true ? UserData.ModuleState.kUntouched : UserData.ModuleState.kTouched);
                            break;
                        case CourseModuleFailed:
                            moduleStates.put(moduleId, resetFound == true ? UserData.ModuleState.kUntouched : UserData.ModuleState.kFailed);
                            break;
                        default:
                            break;
                    }
                }
            }
            cursorEntity.nextEntity();
        }
        cursorEntity.close();
    }

    /**
     * Reads the current cursor row as a full course action: the base columns plus BuildIdentifier
     * and Value. The cursor is not advanced here; the callers advance it.
     */
    public DAOUserAction readUserAction(CursorEntity cursorEntity) {
        DAOUserAction userAction = new DAOUserAction();
        readUserActionBaseAttributes(userAction, cursorEntity);
        readUserActionAttributes(userAction, cursorEntity);
        return userAction;
    }

    public void readUserActionAttributes(DAOUserAction userAction, CursorEntity cursorEntity) {
        userAction.build_identifier = cursorEntity.getString("BuildIdentifier");
        userAction.value = cursorEntity.getString("Value");
    }

    public DAOUserActionBase readUserActionBase(CursorEntity cursorEntity) {
        DAOUserActionBase userAction = new DAOUserActionBase();
        readUserActionBaseAttributes(userAction, cursorEntity);
        return userAction;
    }

    public void readUserActionBaseAttributes(DAOUserActionBase userAction, CursorEntity cursorEntity) {
        userAction.course_identifier = cursorEntity.getString("CourseIdentifier");
        userAction.action_type = cursorEntity.getInt("ActionType");
        userAction.reference_id = cursorEntity.getString("ReferenceId");
        userAction.identifier = cursorEntity.getString("Identifier");
        // ActionDate is read as a long and turned back into a UTC string with milliseconds.
        userAction.action_date = DateTimeUtils.getUTCDateTimeStringWithMillis(cursorEntity.getLong("ActionDate"));
    }

    /**
     * Marks the given actions CS_UNCHANGED in one update; a null or empty list does nothing. The
     * placeholder count follows the list size, e.g. three actions give "Identifier in (? , ?, ?)".
     */
    public void setUserActionsSend(List<DAOUserAction> userActions) {
        if (userActions != null && userActions.size() != 0) {
            String whereCond = "Identifier in (? " + StringUtils.repeat(", ?", userActions.size() - 1) + ")";
            String[] whereArgs = new String[userActions.size()];
            for (int i = 0; i < userActions.size(); i++) {
                whereArgs[i] = userActions.get(i).identifier;
            }
            ContentValues values = new ContentValues();
            values.put("PersistanceState", ChangeState.CS_UNCHANGED.ordinal());
            update(whereCond, whereArgs, values);
        }
    }

    public void deleteUserActionsSend(String identifier) {
        // A null or empty identifier returns without touching the table.
        if (StringUtils.isEmpty(identifier)) {
            return;
        }
        delete("Identifier =?", new String[]{identifier});
    }

    /**
     * Stores the module state as a course action under the course's license ids. A send is queued
     * only for registered users and only when the row is CS_NEW; rows in any other state are
     * stored without queuing.
     */
    public void saveAndSendUserAction(CourseData m_courseData, String referenceId, UserData.ModuleState moduleState, String dateTimeUTC, ChangeState sendingState) {
        saveUserAction(m_courseData.courseLicense.mCidString, m_courseData.courseLicense.mBidString, referenceId, CourseAction.fromModuleState(moduleState).ordinal(), dateTimeUTC, sendingState);
        //Wenn nicht unregistered Änderungen versuchen hochzuladen
        if (!App.getCurrentUser().isUnregistered()) {
            if (sendingState.equals(ChangeState.CS_NEW)) {
                Globals.getUpdateManager().addTask(UpdateManager.UpdateTask.SendReversibleUserActions);
            }
        }
    }

    /**
     * Unlike module states, a flashcard answer queues a send for any registered user whatever
     * sendingState is. Its type is CourseFlashCardAnswered, so each answer becomes a new row.
     */
    public void saveAndSendFlashcard(String courseIdentifier, String buildIdentifier, String referenceId, String dateTimeUTC, String value, ChangeState sendingState) {
        saveUserAction(courseIdentifier, buildIdentifier, referenceId, CourseAction.CourseFlashCardAnswered.ordinal(), dateTimeUTC, sendingState, value);
        if (!App.getCurrentUser().isUnregistered()) {
            Globals.getUpdateManager().addTask(UpdateManager.UpdateTask.SendReversibleUserActions);
        }
    }

    public void saveUserAction(String courseIdentifier, String buildIdentifier, String referenceId, int actionType, String actionDate, ChangeState state) {
        saveUserAction(courseIdentifier, buildIdentifier, referenceId, actionType, actionDate, state, null);
    }

    /**
     * Gives the action a fresh random UUID. For course actions, insertOrUpdateUserAction may write
     * into an existing matching row instead, and that row then takes this new identifier.
     */
    public void saveUserAction(String courseIdentifier, String buildIdentifier, String referenceId, int actionType, String actionDate, ChangeState state, String value) {
        DAOUserAction userAction = new DAOUserAction();
        userAction.identifier = UUID.randomUUID().toString();
        userAction.course_identifier = courseIdentifier;
        userAction.build_identifier = buildIdentifier;
        userAction.reference_id = referenceId;
        userAction.action_date = actionDate;
        userAction.value = value;
        userAction.action_type = actionType;
        insertOrUpdateUserAction(userAction, state);
    }

    /**
     * Marks every row of the build with this reference id as CS_STATE_CHANGED, not only the row
     * with this action's identifier.
     */
    public void setUserActionSended(DAOUserAction userAction) {
        ContentValues values = new ContentValues();
        values.put("PersistanceState", ChangeState.CS_STATE_CHANGED.ordinal());
        update("BuildIdentifier =? and ReferenceId =?", new String[]{userAction.build_identifier, userAction.reference_id}, values);
    }

    /**
     * Sets PersistanceState on all rows of the build, task rows and course rows alike.
     */
    public void setPersistentState(String BuildIdentifier, ChangeState state) {
        ContentValues values = new ContentValues();
        values.put("PersistanceState", state.ordinal());
        update("BuildIdentifier =? ", new String[]{BuildIdentifier}, values);
    }

    /**
     * Single-row variant keyed by the action identifier.
     */
    public void setUserActionSended(String identifier) {
        ContentValues values = new ContentValues();
        values.put("PersistanceState", ChangeState.CS_STATE_CHANGED.ordinal());
        update("Identifier =? ", new String[]{identifier}, values);
    }

    // grants at most one task of type 0 and one task of any other type
    public void grantUserActions(List<TaskBean> tasks) {
        boolean grantedTouchedState = false;
        boolean grantedDoneState = false;
        // Each kind is granted by the first matching task in list order; later tasks of the same
        // kind are skipped.
        for (TaskBean taskBean : tasks) {
            if (taskBean.task_type == 0) {
                if (!grantedTouchedState) {
                    grantUserAction(taskBean);
                    grantedTouchedState = true;
                }
            } else {
                if (!grantedDoneState) {
                    grantUserAction(taskBean);
                    grantedDoneState = true;
                }
            }

        }
    }

    /**
     * True when the build still has unsent course actions (ActionType above 1).
     */
    public boolean hasNewStates(String build_identifier) {
        CursorEntity cursorEntity = query(new String[]{"Identifier"}, "BuildIdentifier =? and PersistanceState = ? and ActionType >1", new String[]{build_identifier, Integer.toString(ChangeState.CS_NEW.ordinal())}, null);
        boolean results = !cursorEntity.isEmpty();
        cursorEntity.close();
        return results;
    }

    /**
     * Stores the task as a CS_NEW action dated now, with task_type as ActionType. No build
     * identifier is set, so for types 0 and 1 the course identifier is written to BuildIdentifier.
     */
    public void grantUserAction(TaskBean task) {
        DAOUserAction userAction = new DAOUserAction();
        userAction.identifier = UUID.randomUUID().toString();
        userAction.course_identifier = task.course_identifier;
        userAction.action_type = task.task_type;
        userAction.reference_id = task.reference_id;
        userAction.action_date = DateTimeUtils.getUTCDateTimeStringWithMillis(System.currentTimeMillis());
        userAction.value = task.value;
        insertOrUpdateUserAction(userAction, ChangeState.CS_NEW);
    }


    /**
     * Types 0 and 1 are matched by Identifier alone. Higher types are matched by course, build,
     * reference id and type, or by course, build and type when the reference id is empty. A
     * matched row has its identifier, date, value and state replaced, which keeps one row per
     * module and action kind. Types from CourseFlashCardAnswered up always insert. The empty-build
     * replacement happens only on insert, while the update match uses build_identifier as given.
     */
    public void insertOrUpdateUserAction(DAOUserAction userAction, ChangeState changestate) {
        ContentValues values = new ContentValues();
        values.put("ActionType", userAction.action_type);
        // The string date is converted by DateTimeUtils.getLocaleDateTime before storing;
        // readUserActionBaseAttributes reads it back with getLong.
        values.put("ActionDate", DateTimeUtils.getLocaleDateTime(userAction.action_date));
        values.put("Value", userAction.value);
        values.put("PersistanceState", changestate.ordinal());
        if (userAction.action_type <= 1) {
            values.put("CourseIdentifier", userAction.course_identifier);
            // With one argument, isNoneEmpty is true for a non-null, non-empty string; otherwise
            // the course identifier is written to BuildIdentifier.
            if (StringUtils.isNoneEmpty(userAction.build_identifier))
                values.put("BuildIdentifier", userAction.build_identifier);
            else
                values.put("BuildIdentifier", userAction.course_identifier);

            values.put("ReferenceId", userAction.reference_id);
            // The update runs first. Only when no row has this identifier is Identifier added and
            // a new row inserted.
            if (update("Identifier=?", new String[]{String.valueOf(userAction.identifier)}, values) == 0) {
                values.put("Identifier", userAction.identifier);
                insert(values);
            }
        } else {
            // Identifier is put into the values before the update as well, so a matched existing
            // row takes this action's new identifier.
            values.put("Identifier", userAction.identifier);
            int numUpdates;
            if (userAction.action_type >= CourseAction.CourseFlashCardAnswered.ordinal())
                numUpdates = 0; // flashcard and undefined actions always get a new row
            else if (StringUtils.isNoneEmpty(userAction.reference_id))
                numUpdates = update("CourseIdentifier=? and BuildIdentifier=? and ReferenceId=? and ActionType=? ", new String[]{userAction.course_identifier, userAction.build_identifier, userAction.reference_id, String.valueOf(userAction.action_type)}, values);
            else
                numUpdates = update("CourseIdentifier=? and BuildIdentifier=? and ActionType=? ", new String[]{userAction.course_identifier, userAction.build_identifier, String.valueOf(userAction.action_type)}, values);
            // When no row matched, or the type always inserts, the key columns are added and a new
            // row is inserted.
            if (numUpdates == 0) {
                values.put("Identifier", userAction.identifier);
                values.put("CourseIdentifier", userAction.course_identifier);
                if (StringUtils.isNoneEmpty(userAction.build_identifier))
                    values.put("BuildIdentifier", userAction.build_identifier);
                else
                    values.put("BuildIdentifier", userAction.course_identifier);
                values.put("ReferenceId", userAction.reference_id);
                insert(values);
            }
        }
    }

    /**
     * Imports module states from per-course user data files into the table. Each course file in
     * the collections that has a user data file contributes one CS_NEW action per stored module
     * state, dated by the file's last-modified time. The reference id stays null when the module
     * id is not found in the course document.
     */
    public void transferUserActionsFromFiles(String userName) {
        CourseDocument courseDoc;
        UserData userData;

        CourseCollections courseCollections = new CourseCollections();
        courseCollections.ReadFromFile();

        Iterator<CourseCollection> collectionIterator = courseCollections.iterator();
        while (collectionIterator.hasNext()) {
            for (CourseFileInfo fileInfo : collectionIterator.next()) {
                File userFile = new File(fileInfo.getFileURL(), UserData.getUserDataFileName());
                if (userFile.exists()) {
                    userData = new UserData(fileInfo, null);
                    courseDoc = new CourseDocument(fileInfo);
                    for (String moduleId : userData.moduleStates.keySet()) {
                        UserData.ModuleState state = userData.moduleStates.get(moduleId);
                        long time = userFile.lastModified();
                        String dateTimeUTC = DateTimeUtils.getUTCDateTimeStringWithMillis(time);
                        DAOUserAction userAction = new DAOUserAction();
                        userAction.action_date = dateTimeUTC;
                        userAction.course_identifier = fileInfo.getCourseId();
                        userAction.build_identifier = courseDoc.getCourseData().courseLicense.mBidString;
                        CourseModule courseModule = courseDoc.getCourseData().GetModuleById(moduleId);
                        if (courseModule != null) {
                            userAction.reference_id = courseModule.getIdentifier();
                        }
                        userAction.identifier = UUID.randomUUID().toString();
                        // States other than kDone, kTouched and kFailed map to NotDefined (8),
                        // which insertOrUpdateUserAction always inserts as a new row.
                        userAction.action_type = (CourseAction.fromModuleState(state)).ordinal();
                        insertOrUpdateUserAction(userAction, ChangeState.CS_NEW);
                    }
                }
            }
        }
    }
}
