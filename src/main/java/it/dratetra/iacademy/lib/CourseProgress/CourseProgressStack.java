/*
 * Keeps a queue of progress values and assessment results waiting to go to the server, saves it to
 * a plist file and sends it from a background task. Callers add records through addProgress or
 * addAssessmentResult, which save the queue and then start the task or wake it. The task sends the
 * current user's records newest first and removes each one the server accepts, pausing between
 * passes. The list and the task's waits share this object's monitor, so every notifyAll on it cuts
 * a wait short. LoadProgressStack rebuilds the queue from the file written by SaveProgressStack.
 */
package it.dratetra.iacademy.lib.CourseProgress;

import android.app.Activity;
import android.os.AsyncTask;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;

import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssessment;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseData;
import it.dratetra.iacademy.lib.CourseViews.ActivityEx;
import it.dratetra.iacademy.lib.CourseViews.CourseAssessmentViewController;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.Webrequests.Classes.AuthenticationException;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class CourseProgressStack {
    /**
     * Time of the last accepted progress send in milliseconds; zero means none yet, which skips
     * the throttle wait. Only progress sends set it; assessment results do not.
     */
    public long mLastSendTime = 0;
    /**
     * Set by SendProgress and cleared in onPostExecute, so SendProgress starts a new task only
     * while this is null.
     */
    private volatile SendProgressTask mSendProgressTask = null;
    /**
     * Records in insertion order, newest at the end; ReorganizeStack and the send loop rely on
     * that order. Accessed under this object's monitor everywhere except while LoadProgressStack
     * fills a fresh stack.
     */
    public List<CourseSendData> Progresses = new ArrayList<CourseSendData>();

    /**
     * True when a queued assessment result matches course instance, module and user all at once;
     * progress records are never matched.
     */
    public boolean IsAssesmentResultInStack(String _mCourseInstanceId, String _mModuleId, String _mUserName) {
        synchronized (this) {
            for (CourseSendData record:Progresses) {
                if (record instanceof CourseSendDataAssessmentResult && record.mCourseInstanceId.equals(_mCourseInstanceId) && ((CourseSendDataAssessmentResult)record).getModuleId().equals(_mModuleId) && record.mUserName.equals(_mUserName)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Saving comes first, so the file holds the new record even if the send never completes.
     */
    public void UpdateProgressStack(boolean bForce) {
        SaveProgressStack();
        SendProgress(bForce);
    }

    public void SendProgress(boolean bForce) {
        // Only enterprise users send; for other users, records stay queued and are only saved.
        if(App.getCurrentUser().mUserType == Webrequest.UserType.Enterprise) {
            if(mSendProgressTask == null) {
                mSendProgressTask = new SendProgressTask();
                if (bForce) {
                    // Zeroing the last send time makes the task skip its throttle wait on its
                    // first pass.
                    mLastSendTime = 0;
                }
                mSendProgressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (bForce) {
                    mLastSendTime = 0;
                    // wake up the running task so it sends immediately
                    synchronized (CourseProgressStack.this) {
                        CourseProgressStack.this.notifyAll();
                    }
                }
            }
        }
    }

    /**
     * Each pass of doInBackground sends queued records until one is refused, then waits. It
     * returns 0 when no record of the current user is left and -1 on an authentication error,
     * which onPostExecute turns into a new login.
     */
    private class SendProgressTask extends AsyncTask<Object, Integer, Integer> {
        public boolean mIsStopped = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Object[] params) {
            // The loop ends only when the current user has no queued records; other users' records
            // stay in the list and do not keep it running.
            while(stackHasResultToSend()) {
                // Without a network the pass sends nothing and falls through to the interval wait
                // below.
                if(Utilities.isNetworkReachable(App.getContext(), false)) {
                    if(mLastSendTime > 0 && System.currentTimeMillis() - mLastSendTime < Globals.MinimumProgressSendIntervall * 1000) {
                        try {
                            synchronized (CourseProgressStack.this) {
                                // The wait is the rest of the interval, clamped between zero and
                                // the whole interval; with a 60 s interval and the last send 20 s
                                // ago it waits 40,000 ms. wait releases the monitor, and a
                                // notifyAll ends it early, after which the pass sends without
                                // rechecking the time.
                                long timetowait = Math.max(Math.min(Globals.MinimumProgressSendIntervall * 1000 - (System.currentTimeMillis() - mLastSendTime), Globals.MinimumProgressSendIntervall * 1000), 0);
                                CourseProgressStack.this.wait(timetowait);
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // Walks a copy taken under the lock, newest first, so records added or removed
                    // meanwhile shift none of the indexes; removals go to the list under the lock.
                    List<CourseSendData> records;
                    synchronized (CourseProgressStack.this) {
                        records = new ArrayList<CourseSendData>(Progresses);
                    }
                    for (int i = records.size() - 1; i >= 0; i--) {
                        CourseSendData record = records.get(i);
                        if(record.isExpired()) {
                            synchronized (CourseProgressStack.this) {
                                Progresses.remove(record);
                            }
                            // an expired record is dropped, not sent
                            continue;
                        }
                        // Records of other users are skipped and stay queued.
                        if (record.mUserName.equals(App.getCurrentUser().mUserName)) {
                            if (record instanceof CourseProgress) {
                                final CourseProgress progress = (CourseProgress) record;
                                // The value is captured before sending because addProgress may
                                // change this same record while the request runs.
                                int sentProgress = progress.mProgress;
                                boolean sent = false;
                                try {
                                    sent = Webrequest.SetProgress(progress);
                                    if(sent) {
                                        synchronized (CourseProgressStack.this) {
                                            // only remove if the progress was not updated while sending
                                            if(sentProgress == progress.mProgress) {
                                                Progresses.remove(progress);
                                            }
                                            // Setting the send time here makes the next pass wait
                                            // out the minimum interval before sending again.
                                            mLastSendTime = System.currentTimeMillis();
                                        }
                                    } else {
                                        // A refused send ends the pass; the remaining older
                                        // records are retried after the wait below.
                                        break;
                                    }
                                } catch (AuthenticationException e) {
                                    // Abandons the task; onPostExecute sees -1 and asks for a new
                                    // login.
                                    return -1;
                                }
                            } else if (record instanceof CourseSendDataAssessmentResult) {
                                final CourseSendDataAssessmentResult assessmentResult = (CourseSendDataAssessmentResult) record;
                                boolean sent = false;
                                try {
                                    sent = Webrequest.SetAssessmentResult(assessmentResult);
                                    if(sent) {
                                        synchronized (CourseProgressStack.this) {
                                            Progresses.remove(record);
                                        }
                                    } else {
                                        break;
                                    }
                                } catch (AuthenticationException e) {
                                    return -1;
                                }
                                // Once an assessment result has been accepted, an open assessment
                                // screen refreshes its timer text.
                                Activity currentActivity = ActivityEx.getCurrentActivity();
                                if(currentActivity != null && currentActivity instanceof CourseAssessmentViewController)
                                    ((CourseAssessmentViewController)currentActivity).UpdateTimerText();
                            }
                        }
                    }
                }
                // Between passes the task sleeps one full interval unless woken by notifyAll.
                if(stackHasResultToSend() && !mIsStopped) {
                    try {
                        synchronized (CourseProgressStack.this) {
                            CourseProgressStack.this.wait(Globals.MinimumProgressSendIntervall * 1000);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return 0;
        }

        /**
         * Counts only records of the user logged in now, so a user switch can end the loop while
         * other users' records remain.
         */
        public boolean stackHasResultToSend() {
            synchronized (CourseProgressStack.this) {
                for (CourseSendData record : Progresses) {
                    if (record.mUserName.equals(App.getCurrentUser().mUserName)) {
                        return true;
                    }
                }
                return false;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Both branches clear the task reference so the next SendProgress starts a new task.
            // On success the reduced stack is saved, and a record added after the loop ended,
            // which found this task still set, gets a new task.
            if(result == 0) {
                mSendProgressTask = null;
                SaveProgressStack();
                if(stackHasResultToSend()) {
                    SendProgress(false);
                }
            } else {
                mSendProgressTask = null;
                Globals.getReLogIn(ActivityEx.getCurrentActivity());
            }
        }
    }

    /**
     * Merges a progress value into the queue, then saves and sends; a value of 100 or force makes
     * the send immediate.
     */
    public void addProgress(String _spUserName, String _spInstanceId, String _spIdentifier, int _progress, boolean force) {
        boolean doForceSend = false;

        synchronized (this) {
            CourseProgress updateprogress = null;
            for (CourseSendData record : Progresses) {
                if (record instanceof CourseProgress) {
                    CourseProgress progressRecord = (CourseProgress)record;
                    if (progressRecord.mCourseInstanceId.equals(_spInstanceId)) {
                        // update an existing entry if it lies in the same progress slot
                        double w = (100d / Globals.ProgressSlotCount);
                        // With ProgressSlotCount 10, w is 10: a stored 34 and a new 38 share slot
                        // 3, so the stored record becomes 38 with a fresh date. A new 40 falls in
                        // slot 4 and gets its own record. A stored 0 is never overwritten.
                        if((int)(progressRecord.mProgress / w) == (int)(_progress / w) && progressRecord.mProgress > 0) {
                            progressRecord.mProgress = _progress;
                            progressRecord.mDate = new Date();
                            updateprogress = progressRecord;
                            break;
                        }
                    }
                }
            }
            // With no matching slot the record is appended, which keeps the newest record at the
            // end of the list.
            if(updateprogress == null) {
                updateprogress = new CourseProgress(_spUserName, _spInstanceId, _spIdentifier, _progress);
                Progresses.add(updateprogress);
            }

            doForceSend = _progress == 100 || force;
        }

        // Runs after the monitor is released; SaveProgressStack and SendProgress take it
        // themselves where needed.
        UpdateProgressStack(doForceSend);
    }

    /**
     * Assessment results are always appended and always force an immediate send.
     */
    public void addAssessmentResult(String _mUserName, String _mCourseInstanceId, CourseData _mCourseData, CourseAssessment _mCourseAssessment) {
        synchronized (this) {
            Progresses.add(new CourseSendDataAssessmentResult(_mUserName, _mCourseInstanceId, _mCourseData, _mCourseAssessment));
        }
        UpdateProgressStack(true);
    }

    /**
     * Wakes a waiting send task, ending its current wait early; with no thread waiting it has no
     * effect.
     */
    public void checkSendTime() {
        synchronized (CourseProgressStack.this) {
            CourseProgressStack.this.notifyAll();
        }
    }

    /**
     * Thins progress records per course instance; assessment results are left alone.
     */
    public void ReorganizeStack() {
        synchronized (this){
            ArrayList<String> mCourseInstanceList = new ArrayList<String>();
            for(CourseSendData record:Progresses) {
                if(record instanceof CourseProgress) {
                    if(!mCourseInstanceList.contains(((CourseProgress)record).mCourseInstanceId)) {
                        mCourseInstanceList.add(((CourseProgress)record).mCourseInstanceId);
                    }
                }
            }
            double w = (100d / Globals.ProgressSlotCount);

            // per course instance, keep only the newest entry of each progress slot
            for(String mCourseInstanceId:mCourseInstanceList) {
                int lastProgress = -1;
                // Walks newest to oldest; removing at index i shifts only later elements, which
                // were already visited, so the backward index stays valid.
                for(int i=Progresses.size()-1;i>=0;i--) {
                    if(Progresses.get(i) instanceof CourseProgress) {
                        CourseProgress progressRecord = (CourseProgress)Progresses.get(i);
                        if (progressRecord.mCourseInstanceId.equals(mCourseInstanceId)) {
                            // Trace with w = 10 and records oldest to newest 12, 15, 23, 18: 18 is
                            // kept, 23 and 15 change slot and are kept, and 12 shares slot 1 with
                            // the kept 15, so it is removed. Only runs of neighbouring same-slot
                            // records collapse, and a 0 record restarts the run, so the records on
                            // both sides of it are kept.
                            if(progressRecord.mProgress == 0) {
                                lastProgress = -1;
                            } else if(lastProgress < 0) {
                                lastProgress = progressRecord.mProgress;
                            } else if((int)(progressRecord.mProgress / w) == (int)(lastProgress / w)) {
                                Progresses.remove(progressRecord);
                            } else {
                                lastProgress = progressRecord.mProgress;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Wakes the send task only if one is running; unlike SendProgress(true), it leaves
     * mLastSendTime as it is.
     */
    public void InitiateSend() {
        if(mSendProgressTask != null) {
            synchronized (CourseProgressStack.this) {
                CourseProgressStack.this.notifyAll();
            }
        }

    }

    /**
     * Writes every queued record to userprogress.plist in the app's files directory.
     */
    public void SaveProgressStack() {
        NSDictionary rootdict = new NSDictionary();
        // The dictionary is built under the monitor and written to disk after the monitor is
        // released, so the file write does not block adders or the sender.
        synchronized (this) {
            for (int i = 0; i < Progresses.size(); i++) {
                CourseSendData progentry = Progresses.get(i);

                NSDictionary dict = new NSDictionary();
                // The simple class name tells LoadProgressStack which constructor to use.
                dict.put("class", progentry.getClass().getSimpleName());
                dict.put("username", progentry.mUserName);
                dict.put("courseid", progentry.mCourseIdentifier);
                dict.put("courseinstanceid", progentry.mCourseInstanceId);
                if(progentry instanceof CourseProgress) {
                    CourseProgress cp = (CourseProgress)progentry;
                    dict.put("progress", cp.mProgress);
                    dict.put("date", Globals.xmlDateTimeformat.format(cp.mDate));
                } else if(progentry instanceof CourseSendDataAssessmentResult) {
                    // Only the JSON body is stored; the module id and end time are parsed back out
                    // of it on load.
                    dict.put("jsonbody", ((CourseSendDataAssessmentResult)progentry).mJsonBody);
                }
                // Keys are random UUIDs that only keep entries apart; they carry no position.
                rootdict.put(UUID.randomUUID().toString(), dict);
            }
        }

        try {
            PropertyListParser.saveAsXML(rootdict, new File(App.getContext().getFilesDir(), "userprogress.plist"));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a stack from the saved file; with no file the stack starts empty.
     */
    public static CourseProgressStack LoadProgressStack() {
        CourseProgressStack mystack = new CourseProgressStack();

        File plistFile = new File(App.getContext().getFilesDir(), "userprogress.plist");
        if(plistFile.exists()) {
            // Any exception ends reading; records added before it stay in the returned stack.
            try {
                NSDictionary rootdict = (NSDictionary) PropertyListParser.parse(plistFile);

                rootdict.allKeys();
                for (String key : rootdict.allKeys()) {
                    NSDictionary progentry = (NSDictionary)rootdict.objectForKey(key);
                    String classstring = progentry.objectForKey("class").toString();
                    String courseinstanceid = progentry.objectForKey("courseinstanceid").toString();
                    String username = progentry.objectForKey("username").toString();
                    String courseid = progentry.objectForKey("courseid").toString();
                    CourseSendData record = null;
                    // Any class name other than CourseProgress is read as an assessment result.
                    if(classstring.equals("CourseProgress") ) {
                        Date date = Globals.xmlDateTimeformat.parse(progentry.objectForKey("date").toString());
                        int progress = ((NSNumber)progentry.objectForKey("progress")).intValue();
                        // The saved date replaces the constructor's current time, so expiry still
                        // counts from the original stamp.
                        record = new CourseProgress(username,courseinstanceid,courseid,progress);
                        ((CourseProgress)record).mDate = date;
                    } else {
                        record = new CourseSendDataAssessmentResult(username,courseinstanceid,courseid,progentry.objectForKey("jsonbody").toString());
                    }
                    mystack.Progresses.add(record);
                }
            } catch (Exception e) {
            }
        }
        return mystack;
    }

}
