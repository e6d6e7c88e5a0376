package it.dratetra.iacademy.lib.Library;

/**
 * Plain holder for one course file's ids, title, URLs and web-content flag. The two URL fields are
 * public as well as having accessors, so callers may set them either way.
 */
public class CourseFileInfo {
    // Getter and Setter of the object ID
    public int getObjectId() {
        return mObjectId;
    }
    public void setObjectId(int mObjectId) {
        this.mObjectId = mObjectId;
    }
    // Private variables for course build ID and course ID and object ID and title
    private String mBId;
    private String mCId;
    private int mObjectId;
    /**
     * Stored independently of mObjectId; nothing in this class links the two.
     */
    private int mObjectId2;
    private String mTitle;

    /**
     * Stays false until setHasWebContentView is called.
     */
    private boolean mHasWebContentView;
    // Public variables for the file URL and the thumbnail URL
    public String thumbURL;
    public String fileURL;
    // Getter and Setter for thumbnail URL
    public String getThumbURL() {
        return thumbURL;
    }
    public void setThumbURL(String thumbURL) {
        this.thumbURL = thumbURL;
    }
    // Getter and Setter for the file URL
    public String getFileURL() {
        return fileURL;
    }
    public void setFileURL(String fileURL) {
        this.fileURL = fileURL;
    }
    // Getter and Setter for the second object ID
    public int getObjectId2() {
        return mObjectId2;
    }
    public void setObjectId2(int mObjectId2) {
        this.mObjectId2 = mObjectId2;
    }
    // Getter and Setter for the title
    public String getTitle() {
        return mTitle;
    }
    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }
    // Getter for course ID and Setter for course build ID
    public String getCourseId() {
        return mCId;
    }
    public void setCourseBuildId(String mBId) {
        this.mBId = mBId;
    }
    // Getter for course build ID and Setter for course ID
    public String getCourseBuildId() {
        return mBId;
    }
    public void setCourseId(String mCId) {
        this.mCId = mCId;
    }

    public boolean getHasWebContentView(){
        return mHasWebContentView;
    }
    public void setHasWebContentView(boolean value){
        this.mHasWebContentView = value;
    }
}
