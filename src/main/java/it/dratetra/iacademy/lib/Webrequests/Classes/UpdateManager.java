/*
 * Queues server synchronization tasks and runs them strictly one after another. Tasks are stored
 * with an optional parameter, and syncronizeNextTask decides what runs next: a call with null or
 * with the finished task frees the slot and starts the head of the queue. Once the queue is empty,
 * pending course or module state changes are applied locally. Granted actions and achievements
 * trigger broadcasts and an upload of user achievements and actions. Otherwise one queued
 * achievement image download starts. Every start path returns without queuing anything when the
 * network is unreachable.
 */
package it.dratetra.iacademy.lib.Webrequests.Classes;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.AchievementImageDownloadAsyncTask;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.ClearReversibleUserActionsAsyncTask;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.IAWebAsyncTask;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.SendReversableUserActionsAsyncTask;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.SendUserAchievementAsyncTask;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.SendUserActionsAsyncTask;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.UpdateAchievementsAsyncTask;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.UpdateReversableUserActionsAsyncTask;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.UpdateUserAchievementsAsyncTask;
import it.dratetra.iacademy.lib.Webrequests.AsyncTask.UpdateUserActionsAsyncTask;
import it.dratetra.iacademy.lib.controller.beans.TaskBean;
import it.dratetra.iacademy.lib.controller.dao.DAOAchievement;
import it.dratetra.iacademy.lib.database.access.AchievementDataAccess;
import it.dratetra.iacademy.lib.database.access.TasksDataAccess;
import it.dratetra.iacademy.lib.database.access.UserAchievementDataAccess;
import it.dratetra.iacademy.lib.database.access.UserActionDataAccess;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UpdateManager {

    public interface CallbackInterface {
        void onUpdateFinished(String result);
    }

    /**
     * The intent action for a granted achievement, followed by the extra keys that carry its name,
     * image file name and identifier.
     */
    public static final String BROADCAST_GRANT_ACHIEVEMENT = "BroadcastGrantAchievement";
    public static final String BROADCAST_ACHIEVEMENT_NAME = "AchievementName";
    public static final String BROADCAST_ACHIEVEMENT_IMAGE = "AchievementImage";
    public static final String BROADCAST_ACHIEVEMENT_ID = "AchievementId";
    public static final String TAG = "UpdateManager";
    /**
     * Time at which the most recent achievement broadcast is scheduled. It can lie in the future
     * while broadcasts are still waiting.
     */
    private long lastMessageTime = 0l;

    public enum UpdateTask {
        UpdateUserAchievements,
        UpdateUserActions,
        UpdateAchievements,
        SendUserAchievements,
        SendUserActions,
        SendReversibleUserActions,
        UpdateReversibleUserAction,
        ClearReversibleUserActions
    }

    /**
     * Schedules one achievement broadcast, spacing it at least six seconds after the previous one
     * so that achievements granted together reach receivers one by one.
     */
    public void addMessage(DAOAchievement achievement) {
        // The Handler binds to the calling thread's Looper, so this method needs a thread that has
        // one, and the broadcast is posted back on that thread.
        final Handler handler = new Handler();

        final Runnable r = new Runnable() {
            public void run() {
                final Intent intent = new Intent(BROADCAST_GRANT_ACHIEVEMENT);
                intent.putExtra(BROADCAST_ACHIEVEMENT_NAME, achievement.title);
                intent.putExtra(BROADCAST_ACHIEVEMENT_ID, achievement.identifier);
                intent.putExtra(BROADCAST_ACHIEVEMENT_IMAGE, Globals.getFileNameFromURl(achievement.imagepath_small));
                App.getContext().sendBroadcast(intent);
            }
        };
        // Space the achievement broadcasts at least six seconds apart
        if (System.currentTimeMillis() - lastMessageTime < 6 * 1000) {
            // When the last slot is less than six seconds ago or still ahead, the new one goes six
            // seconds after it. Three calls at the same instant t get slots t, t+6000 and t+12000.
            lastMessageTime += 6 * 1000;
        } else {
            lastMessageTime = System.currentTimeMillis();
        }
        // This is the delay from now until the slot, clamped at zero. In the example above the
        // delays are 0, 6000 and 12000 ms.
        long messageTime = Math.max(0, lastMessageTime - System.currentTimeMillis());
        handler.postDelayed(r, messageTime);
    }

    /**
     * A course or module progress event that has been recorded but not yet turned into granted
     * actions or achievements.
     */
    class StateChange {
        String CourseId;
        String ModuleId;
        String BuildId;
        boolean isCourseFinished;
    }

    /**
     * Pending state changes, consumed front to back only when the task queue has drained.
     */
    public List<StateChange> mStateChangeList = new ArrayList<>();

    /**
     * A queued task together with the optional string passed to it as its second execution
     * argument. The one-argument constructor leaves that argument null.
     */
    public static class TaskStart {
        IAWebAsyncTask task;
        String parameter;

        public TaskStart(IAWebAsyncTask task, String parameter) {
            this.task = task;
            this.parameter = parameter;
        }

        public TaskStart(IAWebAsyncTask task) {
            this.task = task;
        }
    }


    /**
     * FIFO queue of tasks waiting to run. Index 0 is always the next one started.
     */
    List<TaskStart> mUpdateTasks = new ArrayList<>();
    /**
     * Image URL mapped to local path. Insertion order sets the download order, and adding a URL
     * again replaces its path but keeps its original position.
     */
    public Map<String, String> imageDownloads = new LinkedHashMap<>();

    /**
     * When offline, the task is silently dropped. Otherwise it is appended and started right away
     * if nothing is running.
     */
    public void addTask(UpdateTask task) {
        if (!Utilities.isNetworkReachable(App.getContext(), true)) {
            return;
        }
        mUpdateTasks.add(new TaskStart(getTask(task), null));
        syncronizeNextTask(null);
    }

    public void addTask(UpdateTask task, String parameter) {
        if (!Utilities.isNetworkReachable(App.getContext(), true)) {
            return;
        }
        mUpdateTasks.add(new TaskStart(getTask(task), parameter));
        syncronizeNextTask(null);
    }

    /**
     * When offline, the caller's task is not queued, but its CallOnPostExecute still runs so its
     * completion handling is not skipped.
     */
    public void addTask(IAWebAsyncTask task) {
        if (!Utilities.isNetworkReachable(App.getContext(), true)) {
            task.CallOnPostExecute();
            return;
        }
        mUpdateTasks.add(new TaskStart(task, null));
        syncronizeNextTask(null);
    }

    public void addTask(IAWebAsyncTask task, String parameter) {
        if (!Utilities.isNetworkReachable(App.getContext(), true)) {
            task.CallOnPostExecute();
            return;
        }
        mUpdateTasks.add(new TaskStart(task, parameter));
        syncronizeNextTask(null);
    }

    /**
     * Queues three downloads (user actions, user achievements, achievements) and then two uploads
     * in that order. When offline nothing is queued, but pending state changes or image downloads
     * can still proceed.
     */
    public void syncronizeAchievements() {
        if (Utilities.isNetworkReachable(App.getContext(), true)) {
            mUpdateTasks.add(new TaskStart(getTask(UpdateTask.UpdateUserActions)));
            mUpdateTasks.add(new TaskStart(getTask(UpdateTask.UpdateUserAchievements)));
            mUpdateTasks.add(new TaskStart(getTask(UpdateTask.UpdateAchievements)));
            mUpdateTasks.add(new TaskStart(getTask(UpdateTask.SendUserAchievements)));
            mUpdateTasks.add(new TaskStart(getTask(UpdateTask.SendUserActions)));
        }

        syncronizeNextTask(null);
    }

    public void syncronizeIncomingAchievements() {
        if (Utilities.isNetworkReachable(App.getContext(), true)) {
            mUpdateTasks.add(new TaskStart(getTask(UpdateTask.UpdateUserActions)));
            mUpdateTasks.add(new TaskStart(getTask(UpdateTask.UpdateUserAchievements)));
            mUpdateTasks.add(new TaskStart(getTask(UpdateTask.UpdateAchievements)));
        }

        syncronizeNextTask(null);
    }

    public void addImage(String url, String local) {
        imageDownloads.put(url, local);
    }

    /**
     * Queues the three upload tasks without a network check. The callback, which may be null, is
     * called from onPostExecute of the last one with that task's result.
     */
    public void syncronizeUserAchievements(final CallbackInterface callback) {
        mUpdateTasks.add(new TaskStart(getTask(UpdateTask.SendUserAchievements)));
        mUpdateTasks.add(new TaskStart(getTask(UpdateTask.SendUserActions)));
        mUpdateTasks.add(new TaskStart(new SendReversableUserActionsAsyncTask() {
            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                if (callback != null) {
                    callback.onUpdateFinished(s);
                }
            }

        }));
        syncronizeNextTask(null);
    }

    /**
     * The task currently holding the single execution slot, or null when idle. Image downloads
     * never occupy it.
     */
    private IAWebAsyncTask currentTask;

    /**
     * Advances the queue. Pass null to start work only if idle, or pass the task that just
     * finished to release the slot first.
     */
    public void syncronizeNextTask(IAWebAsyncTask completedTask) {
        // Only one task runs at a time; a finished task releases the slot
        if (currentTask == completedTask) {
            currentTask = null;
        } else {
            // Another task is running, so a null call or a completion from a task that does not
            // hold the slot returns without starting anything.
            if (currentTask != null) {
                return;
            }
        }
        if (mUpdateTasks.size() > 0) {
            TaskStart nexttaskStart = mUpdateTasks.get(0);
            mUpdateTasks.remove(0);
            startTask(nexttaskStart.task, nexttaskStart.parameter);
        } else {
            // Every pending change is applied even after one has reported a change. The flag only
            // records whether at least one did.
            boolean stateChanged = false;
            while (mStateChangeList.size() > 0) {
                StateChange stateChange = mStateChangeList.get(0);
                mStateChangeList.remove(stateChange);
                if (!stateChanged) {
                    stateChanged = applyStateChange(stateChange);
                } else {
                    applyStateChange(stateChange);
                }
            }
            // Local grants are pushed to the server by queuing the two upload tasks and starting
            // the first. The second follows through the normal queue.
            if (stateChanged && Utilities.isNetworkReachable(App.getContext(), true)) {
                mUpdateTasks.add(new TaskStart(getTask(UpdateTask.SendUserAchievements)));
                mUpdateTasks.add(new TaskStart(getTask(UpdateTask.SendUserActions)));
                TaskStart nexttaskStart = mUpdateTasks.get(0);
                mUpdateTasks.remove(0);
                startTask(nexttaskStart.task, nexttaskStart.parameter);
            } else if (imageDownloads.size() > 0) {
                Map.Entry<String, String> entry = imageDownloads.entrySet().iterator().next();
                imageDownloads.remove(entry.getKey());
                startImageDownload(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Records a progress event and queues the incoming sync. The event is applied only when the
     * queue next drains, after the tasks queued here have been taken off it.
     */
    public void applyStateChange(String CourseId, String ModuleId, boolean isCourseFinished) {
        StateChange stateChange = new StateChange();
        stateChange.CourseId = CourseId;
        stateChange.ModuleId = ModuleId;
        stateChange.isCourseFinished = isCourseFinished;
        mStateChangeList.add(stateChange);
        syncronizeIncomingAchievements();
    }

    /**
     * Grants the user actions of every task matching the event's course, module and finished flag.
     * It then checks each task's achievement and grants and announces those that have just become
     * fulfilled. Returns true if any action or achievement was granted.
     */
    public boolean applyStateChange(StateChange stateChange) {
        boolean stateChanged = false;
        TasksDataAccess tasksdata = new TasksDataAccess(App.getContext().getContentResolver());
        List<TaskBean> tasks = tasksdata.getTasks(stateChange.CourseId, stateChange.ModuleId, stateChange.isCourseFinished);
        UserActionDataAccess userActionData = new UserActionDataAccess(App.getContext().getContentResolver());
        if (tasks.size() > 0) {
            userActionData.grantUserActions(tasks);
            stateChanged = true;
        }
        AchievementDataAccess achievemnetData = new AchievementDataAccess(App.getContext().getContentResolver());
        for (TaskBean task : tasks) {
            // The check runs after the actions are granted, so the fulfilment test already counts
            // them.
            if (achievemnetData.IsAchievementNewlyFullFilled(task.achievement_identifer)) {
                UserAchievementDataAccess userAchievementData = new UserAchievementDataAccess(App.getContext().getContentResolver());
                DAOAchievement achievement = userAchievementData.grantUserAchievement(task.achievement_identifer);
                stateChanged = true;
                addMessage(achievement);
            }
        }
        return stateChanged;
    }

    /**
     * Starts a task on the shared thread-pool executor. A null task is ignored and leaves the slot
     * unchanged.
     */
    public void startTask(IAWebAsyncTask Task, String Parameter) {
        if (Task != null) {
            Task.updateManager = this;
            // The first argument is always Globals.Min_Sync_Time_Awards as text. A non-empty
            // parameter is added as a second argument, so "" behaves like null.
            if (StringUtils.isNoneEmpty(Parameter)) {
                Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Long.toString(Globals.Min_Sync_Time_Awards), Parameter);
            } else {
                Task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Long.toString(Globals.Min_Sync_Time_Awards));
            }
            // The slot is taken only after a successful start, so syncronizeNextTask treats this
            // task as running until it is passed back in.
            currentTask = Task;
        }
    }

    /**
     * Maps each enum value to a new task instance. A new instance is needed each time because an
     * AsyncTask can be executed only once.
     */
    public IAWebAsyncTask<?, ?> getTask(UpdateTask Task) {
        IAWebAsyncTask AsyncUpdateTask = null;
        switch (Task) {
            case UpdateUserActions:
                AsyncUpdateTask = new UpdateUserActionsAsyncTask();
                break;
            case UpdateAchievements:
                AsyncUpdateTask = new UpdateAchievementsAsyncTask();
                break;
            case UpdateUserAchievements:
                AsyncUpdateTask = new UpdateUserAchievementsAsyncTask();
                break;
            case SendUserAchievements:
                AsyncUpdateTask = new SendUserAchievementAsyncTask();
                break;
            case SendUserActions:
                AsyncUpdateTask = new SendUserActionsAsyncTask();
                break;
            case SendReversibleUserActions:
                AsyncUpdateTask = new SendReversableUserActionsAsyncTask();
                break;
            case UpdateReversibleUserAction:
                AsyncUpdateTask = new UpdateReversableUserActionsAsyncTask();
                break;
            case ClearReversibleUserActions:
                AsyncUpdateTask = new ClearReversibleUserActionsAsyncTask();
                break;
        }
        return AsyncUpdateTask;
    }

    /**
     * Runs one image download with the URL and local path as its two arguments. It does not set
     * currentTask, so it can overlap later tasks.
     */
    public void startImageDownload(String Url, String Local) {
        IAWebAsyncTask AsyncUpdateTask = new AchievementImageDownloadAsyncTask();
        AsyncUpdateTask.updateManager = this;
        String Parameter[] = new String[2];
        Parameter[0] = Url;
        Parameter[1] = Local;
        AsyncUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Parameter);
    }
}
