/*
 * Records one course-instance progress value for a user, stamped with the time it was created or
 * last updated, and expires thirty days after that stamp.
 */
package it.dratetra.iacademy.lib.CourseProgress;

import java.util.Date;

public class CourseProgress extends CourseSendData {
    public int mProgress;
    public Date mDate;

    public CourseProgress(String mUserName, String mCourseInstanceId, String mCourseIdentifier, int progress) {
        super(mUserName, mCourseInstanceId, mCourseIdentifier);
        mProgress = progress;
        mDate = new Date();
    }

    // expired after 30 days
    @Override
    public Boolean isExpired() {
        return ((new Date().getTime() - mDate.getTime()) > 1000L * 3600 * 24 * 30);
    }
}
