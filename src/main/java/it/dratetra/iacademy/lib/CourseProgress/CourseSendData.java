/*
 * Base queued record holding user, course instance and course identifier; it never expires by
 * default, so the sender drops no plain instance.
 */
package it.dratetra.iacademy.lib.CourseProgress;

public class CourseSendData {
    public String mUserName;
    public String mCourseInstanceId;
    public String mCourseIdentifier;

    public CourseSendData(String _mUserName, String _mCourseInstanceId, String _mCourseIdentifier) {
        mUserName = _mUserName;
        mCourseInstanceId = _mCourseInstanceId;
        mCourseIdentifier = _mCourseIdentifier;
    }

    public Boolean isExpired() {
        return false;
    }
}
