/*
 * Turns a finished assessment into a JSON body for the server, or rebuilds one from a body saved
 * in the queue file. Both constructors keep the module id, used to find the result in the queue,
 * and the test end time, from which expiry is counted.
 */
package it.dratetra.iacademy.lib.CourseProgress;

import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssessment;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseData;
import it.dratetra.iacademy.lib.Utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseSendDataAssessmentResult extends CourseSendData {
    private String mModuleId;
    private Date mDate;
    public String mJsonBody;

    public CourseSendDataAssessmentResult(String _mUserName, String _mCourseInstanceId, CourseData _mCourseData, CourseAssessment _mCourseAssessment) {
        super(_mUserName, _mCourseInstanceId, _mCourseData.courseLicense.mCidString);
        setModuleId(_mCourseAssessment.getModuleId());
        // Start and end times are written in UTC as fourteen digits, year down to seconds, the
        // same pattern the second constructor parses back.
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
        s.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Expiry counts from the test end, not from when the record was queued.
        mDate = new Date(_mCourseAssessment.getTestEnd());
        JSONObject content = new JSONObject();
        JSONObject result = new JSONObject();
        try {
            result.put("assessment_id", _mCourseAssessment.getModuleId());
            // When Utilities rejects the title, the module id is sent as the assessment name
            // instead.
            result.put("assessment_name", Utilities.isNotNullNotEmptyNotWhiteSpace(_mCourseAssessment.getTitle()) ? _mCourseAssessment.getTitle():_mCourseAssessment.getModuleId());
            result.put("course_identifier", mCourseIdentifier);
            result.put("course_instance_id", mCourseInstanceId);
            result.put("starttime", s.format(new Date(_mCourseAssessment.getTestStart())));
            result.put("endtime", s.format(new Date(_mCourseAssessment.getTestEnd())));
            result.put("maximum_score", new Integer(_mCourseAssessment.getTotalScore()));
            result.put("required_score", new Integer(_mCourseAssessment.getRequiredScore()));
            result.put("username", mUserName);
            result.put("user_score", new Integer(_mCourseAssessment.getAchievedScore()));
            result.put("version", _mCourseData.getVersion());
            content.put("assessment_result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If a put throws, the body is still built from whatever was added before the exception.
        mJsonBody = content.toString();
    }

    /**
     * Rebuilds a queued result from its saved body, which is kept unchanged as mJsonBody for
     * resending.
     */
    public CourseSendDataAssessmentResult(String _mUserName, String _mCourseInstanceId, String _mCourseIdentifier, String result) {
        super(_mUserName,_mCourseInstanceId,_mCourseIdentifier);
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
        s.setTimeZone(TimeZone.getTimeZone("UTC"));
        mJsonBody = result;
        // A body that fails to parse leaves the module id or the date unset; an unset date keeps
        // its null.
        try {
            JSONObject object = new JSONObject(result);
            object = (JSONObject) object.get("assessment_result");
            setModuleId((String) object.get("assessment_id"));
            mDate = s.parse((String) object.get("endtime"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getModuleId() {
        return mModuleId;
    }

    public void setModuleId(String mModuleId) {
        this.mModuleId = mModuleId;
    }

    // expired after 30 days; a saved body without a readable end time counts as expired
    @Override
    public Boolean isExpired() {
        // The L suffix keeps the product, 2,592,000,000 ms, in long arithmetic; as an int it would
        // pass 2,147,483,647 and overflow.
        return mDate == null || ((new Date().getTime() - mDate.getTime()) > 1000L * 3600 * 24 * 30);
    }
}
