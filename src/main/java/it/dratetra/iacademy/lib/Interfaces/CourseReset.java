/*
 * Callback that resets a course, given the activity and its file info.
 */
package it.dratetra.iacademy.lib.Interfaces;

import android.app.Activity;

import it.dratetra.iacademy.lib.Library.CourseFileInfo;

public interface CourseReset {
    void ResetCourse(Activity activity, CourseFileInfo info);
}
