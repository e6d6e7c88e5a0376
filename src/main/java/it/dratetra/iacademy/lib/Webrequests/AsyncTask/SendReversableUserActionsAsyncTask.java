/*
 * Uploads pending course-level user actions, then applies the server's per-course answer to the
 * local action and sync-info tables. Actions are grouped into sync dates by build and course.
 * Builds whose stored error count reached 100 are dropped, with all their actions, before sending.
 * On success, each course is counted as an error, flagged as conflicted, or has its actions marked
 * sent, deleted or replaced and its sync dates stored. On a failed status or an exception, each
 * course still in the request gets its error count raised.
 */
package it.dratetra.iacademy.lib.Webrequests.AsyncTask;

import android.util.Log;

import com.google.gson.Gson;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.controller.dao.DAOSendReversableUserActionsRequest;
import it.dratetra.iacademy.lib.controller.dao.DAOSendReversibleUserActionsResponse;
import it.dratetra.iacademy.lib.controller.dao.DAOSyncDate;
import it.dratetra.iacademy.lib.controller.dao.DAOUpdateReversibleUserActionsResponseCourses;
import it.dratetra.iacademy.lib.controller.dao.DAOUserAction;
import it.dratetra.iacademy.lib.controller.dao.DAOUserActions;
import it.dratetra.iacademy.lib.database.access.SyncInfoDataAccess;
import it.dratetra.iacademy.lib.database.access.UserActionDataAccess;

import java.util.HashMap;
import java.util.List;

public class SendReversableUserActionsAsyncTask extends IAWebAsyncTask<Object, String> {

    public static String TAG = "SendRUserActionsAT";

    @Override
    protected String doInBackground(Object... params) {
        // Declared outside the try so the catch block can raise error counts for the courses that
        // were in the request.
        DAOSendReversableUserActionsRequest dto = null;
        try {
            List<DAOUserAction> actions = null;
            UserActionDataAccess uada = new UserActionDataAccess(App.getContext().getContentResolver());
            SyncInfoDataAccess sida = new SyncInfoDataAccess(App.getContext().getContentResolver());

            {
                actions = uada.getNewCourseActions();
            }

            if (actions!=null && actions.size()>0) {
                Gson gson = new Gson();
                dto = new DAOSendReversableUserActionsRequest();
                dto.useractions = actions;

                for(DAOUserAction action:actions){
                    // Collects the build and course of each action into the request's sync dates.
                    dto.addSyncDateIfNotExists(action.build_identifier,action.course_identifier);
                }

                //Validate Syncinfo
                SyncInfoDataAccess sda = new SyncInfoDataAccess(App.getContext().getContentResolver());
                // Looks up the stored error count for each sync date, keyed by build id.
                HashMap<String, Integer> errors = sda.getSyncInfos(dto.syncdates);

                // Walks the sync dates backwards so that removing an entry does not shift the ones
                // still to be visited.
                for(int idx = dto.syncdates.size()-1;idx>=0;idx--){
                    // A build with 100 or more errors is not sent: a count of 100 removes its sync
                    // date and every action of that build, while 99 still sends.
                    DAOSyncDate sync = dto.syncdates.get(idx);
                    //Check Error Count
                    if (errors != null && errors.get(sync.build_id) >= 100) {
                        //to many Errors, not sync
                        dto.syncdates.remove(idx);
                        //Remove all Actions for this course
                        for (int idx2 = dto.useractions.size() - 1; idx2 >= 0; idx2--) {
                            DAOUserAction action = dto.useractions.get(idx2);
                            // The match is on build id only, so actions of every course in that
                            // build are dropped.
                            if (action.build_identifier.equals(sync.build_id)) {
                                dto.useractions.remove(idx2);
                            }

                        }
                    }
                }


                 // If every action was filtered out, no request is made and the result is empty,
                 // just as for a success.
                 if (dto.useractions.size()==0)
                    return "";

                String response = Webrequest.GetResponseString(Webrequest.GetBaseUrl() + "/api/v1/setReversibleUseractions.json?token=%s",true,false,gson.toJson(dto),null);
                DAOSendReversibleUserActionsResponse answer = gson.fromJson(response, DAOSendReversibleUserActionsResponse.class);

                // Courses are processed only on a success status; any other status raises the
                // error count of each course still in the request.
                if (answer.status.equals("success")) {
                    //check which actions returned sucessful
                    //check if conflicted

                    for (DAOUpdateReversibleUserActionsResponseCourses course : answer.courses) {
                        // A course answered with content error only gets its error count raised:
                        // its actions stay pending and its sync dates are not updated.
                        if (course.content.equals("error")){
                            sida.IncError(course.build_id,course.course_id);
                            continue;
                        }

                        // A conflicted course is flagged and its build's error count reset, and
                        // its actions and sync dates are left as they are.
                        if (course.isConflicted()){
                            sida.setConflicted(true, course.build_id, course.course_id);
                            sida.resetErrors(course.build_id);
                            continue;
                        }
                        for (DAOUserActions anwer : course.useractions) {
                            // Created flash card answers, flash card resets and course resets are
                            // deleted locally after upload; other created actions are kept and
                            // marked as sent.
                            if (anwer.status.equals("created")) {
                                if (anwer.useraction.action_type == UserActionDataAccess.CourseAction.CourseFlashCardAnswered.ordinal()
                                || anwer.useraction.action_type == UserActionDataAccess.CourseAction.CourseFlashCardReset.ordinal()
                                || anwer.useraction.action_type == UserActionDataAccess.CourseAction.CourseReset.ordinal()){
                                    uada.deleteUserActionsSend(anwer.identifier);
                                }else {
                                    uada.setUserActionSended(anwer.identifier);
                                }

                            } else if (anwer.status.equals("already exists")) {
                                // When the server already holds the action, the local row is
                                // deleted and stored again from the server's copy under the same
                                // identifier, with a changed state.
                                uada.deleteUserActionsSend(anwer.identifier);
                                DAOUserAction action = new DAOUserAction();
                                action.identifier = anwer.identifier;
                                action.action_type = anwer.useraction.action_type;
                                action.action_date = anwer.useraction.action_date;
                                action.course_identifier = anwer.useraction.course_identifier;
                                action.reference_id = anwer.useraction.reference_id;
                                action.build_identifier = anwer.useraction.build_identifier;
                                uada.insertOrUpdateUserAction(action, UserActionDataAccess.ChangeState.CS_STATE_CHANGED);
                            } else {
                                //invalid or anything
                                uada.deleteUserActionsSend(anwer.identifier);
                            }

                        }
                        // Stores the server's last reset time and last action time for the course;
                        // only courses that were neither errors nor conflicted reach this step.
                        sida.setSyncDates(course.last_reset_created,course.last_useraction_created,course.build_id, course.course_id,true);
                    }
                } else {
                    String errorText = App.getAppResources().getString(R.string.exception_server_cannot_change_user_module_state);
                    // Each course still in the request gets one more error, which moves it toward
                    // the 100-error cut-off applied before sending.
                    for (DAOSyncDate sync: dto.syncdates) {
                       sida.IncError(sync.build_id,sync.course_id);
                    }
                    return errorText;

                }
            }

            return "";

        }catch (Exception e){
            Log.e("sync.learning.example","Error SetRUserAsyncTask",e);

            // dto is null when the failure happened before the request was built, and then no
            // error counts change.
            if (dto!=null && dto.syncdates!=null) {
                SyncInfoDataAccess sida = new SyncInfoDataAccess(App.getContext().getContentResolver());
                for (DAOSyncDate sync : dto.syncdates) {
                    sida.IncError(sync.build_id,sync.course_id);
                }
            }
            // The exception message becomes the error text and may be null.
            return e.getMessage();
        }
    }
}
