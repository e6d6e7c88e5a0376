/*
 * Downloads reversible user actions for the locally known courses and applies them to the
 * user-action, flash-card and sync-info tables. doInBackground builds a request whose syncdates
 * hold the course list from CoursesDataAccess, optionally filtered by params[1], and sends it
 * serialized as JSON. For each returned course, a content of all first wipes that build's
 * reversible actions and flash-card stacks. Each action is then routed by its action_type to a
 * saved user action, a flash-card upsert or a stack deletion. The public updated flag records
 * whether any course came back with actions, and errors are returned as a message string.
 */
package it.dratetra.iacademy.lib.Webrequests.AsyncTask;

import android.util.Log;

import com.google.gson.Gson;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.controller.dao.DAOCourseReversableUserActions;
import it.dratetra.iacademy.lib.controller.dao.DAOGetReversableUserActionsRequest;
import it.dratetra.iacademy.lib.controller.dao.DAOSyncDate;
import it.dratetra.iacademy.lib.controller.dao.DAOUpdateReversibleUserActionsResponse;
import it.dratetra.iacademy.lib.controller.dao.DAOUserActionUpdate;
import it.dratetra.iacademy.lib.controller.dao.DAOUserActions;
import it.dratetra.iacademy.lib.database.access.CoursesDataAccess;
import it.dratetra.iacademy.lib.database.access.FlashCardDataAccess;
import it.dratetra.iacademy.lib.database.access.SyncInfoDataAccess;
import it.dratetra.iacademy.lib.database.access.UserActionDataAccess;

import org.apache.commons.lang3.StringUtils;

public class UpdateReversableUserActionsAsyncTask extends IAWebAsyncTask<Object, String> {

    public static String TAG = "UpdateRUserActionsAT";

    /**
     * Set to true once any returned course carries at least one action. Because it is or-ed, it
     * stays true for the rest of the run, and callers can read it after the task finishes.
     */
    public boolean updated = false;

    @Override
    protected String doInBackground(Object... params)
    {
        String result = "";

        try
        {
            // init the json parsing objects
            final Gson gson = new Gson();
            // With a second parameter, the course list is looked up by that String; otherwise all
            // courses are used. A null or empty list returns an empty result before any request is
            // made.
            DAOGetReversableUserActionsRequest request = new DAOGetReversableUserActionsRequest();

            // get the course list from the database
            if (params.length > 1) request.syncdates = new CoursesDataAccess(App.getContext().getContentResolver()).getCourseList((String)params[1]);
            else request.syncdates = new CoursesDataAccess(App.getContext().getContentResolver()).getCourseList();

            // do nothing when there are no course ids
            if ((request.syncdates == null) || (request.syncdates.size() == 0)) return "";

            // update the courses
            String url = Webrequest.GetBaseUrl() + "/api/v1/getReversibleUseractions.json?token=%s";
            String requestString = gson.toJson(request);
            // The JSON form of the request is passed to the overloaded GetResponseString together
            // with the URL, and the answer is parsed with the same Gson instance.
            String jsonString = Webrequest.GetResponseString(url, true, false, requestString, null);
            DAOUpdateReversibleUserActionsResponse r = gson.fromJson(jsonString, DAOUpdateReversibleUserActionsResponse.class);


            // A null response throws here and is handled by the catch. A non-success status
            // instead sets the localized error message in the else branch.
            if (r.status.equals("success"))
            {
                UserActionDataAccess da = new UserActionDataAccess(App.getContext().getContentResolver());
                // Created on first need and then reused for every later flash-card action, across
                // all courses in this run.
                FlashCardDataAccess flashCardDataAccess = null;

                // walk through the courses ...
                for (DAOCourseReversableUserActions course : r.courses)
                {
                    this.updated = this.updated || (course.useractions != null && course.useractions.size() > 0);

                    if (course.content.equals("all"))
                    {
                        // For content all, both the build's reversible actions and its local
                        // flash-card stacks are removed before that course's actions are applied,
                        // so the response replaces them.
                        da.deleteReversibleUserActions(course.build_id);

                        // ... and delete the local stacks
                        new FlashCardDataAccess(App.getContext().getContentResolver()).deleteWithBuildIdentifier(course.build_id);
                    }

                    // A course without actions skips both the action loop and the sync-info update
                    // below, even when its data was just deleted.
                    if (course.useractions != null && course.useractions.size() > 0)
                    {
                        // ... and walk through the useractions
                        for (DAOUserActions userAction : course.useractions)
                        {
                            // ok, now update the state
                            DAOUserActionUpdate act = userAction.useraction;
                            // Actions missing a course or build identifier are skipped. With a
                            // single argument, isNoneEmpty is true only for a non-null, non-empty
                            // string.
                            if ((act != null) && StringUtils.isNoneEmpty(act.course_identifier) && StringUtils.isNoneEmpty(act.build_identifier))
                            {
                                // The range test runs first. Types 0 and 1 never match it, types
                                // from 2 up to one below the CourseFlashCardAnswered ordinal are
                                // stored as user actions, and the two flash-card types are matched
                                // by their exact ordinals.
                                if ((act.action_type > 1) && (act.action_type < UserActionDataAccess.CourseAction.CourseFlashCardAnswered.ordinal()))
                                {
                                    // The course and build ids come from the enclosing course, not
                                    // from the action, and the row is stored as CS_STATE_CHANGED.
                                    da.saveUserAction(course.course_id, course.build_id, act.reference_id, userAction.useraction.action_type, act.action_date, UserActionDataAccess.ChangeState.CS_STATE_CHANGED);
                                }
                                else if (act.action_type == UserActionDataAccess.CourseAction.CourseFlashCardAnswered.ordinal())
                                {
                                    if (flashCardDataAccess == null)
                                        flashCardDataAccess = new FlashCardDataAccess(App.getContext().getContentResolver());
                                    // A flash-card answer carries its card data in act.flashcards.
                                    // That data is written under the course's build and course
                                    // ids.
                                    flashCardDataAccess.insertOrUpdate(course.build_id, course.course_id, act.reference_id, act.flashcards);
                                }
                                else if (act.action_type == UserActionDataAccess.CourseAction.CourseFlashCardReset.ordinal())
                                {
                                    if (flashCardDataAccess == null)
                                        flashCardDataAccess = new FlashCardDataAccess(App.getContext().getContentResolver());
                                    // A reset deletes the stack by the action's reference id and
                                    // the action's own build identifier.
                                    flashCardDataAccess.deleteStack(act.reference_id, act.build_identifier);
                                }


                            }
                        }

                        // update the actual sync datetime
                        SyncInfoDataAccess syncInfoDataAccess = new SyncInfoDataAccess(App.getContext().getContentResolver());
                        // Written once per course after all of its actions, recording the newest
                        // action and reset creation times that the server reported.
                        syncInfoDataAccess.insertOrUpdate(new DAOSyncDate(course.course_id, course.build_id, course.last_useraction_created, course.last_reset_created));
                    }
                }
            }
            else
            {
                // Only a failed status check yields this message; exceptions yield their own
                // message in the catch.
                result = App.getAppResources().getString(R.string.exception_server_cannot_change_user_module_state);
            }
        }
        catch (Exception e)
        {
            Log.e("sync.example", "UpdateRUserAsyncTask", e);
            // An exception ends the whole run, but courses processed before it keep their changes.
            result = e.getMessage();
        }

        return result;
    }
}
