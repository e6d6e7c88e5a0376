/*
 * A web-content module that adds only an external id, read from the "externalid" entry, to the
 * common module data handled by CourseModule. The id can be replaced through its setter.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

public class CourseWebContent extends CourseModule {

    private String mExternalId;

    public CourseWebContent(XMLPropertyListConfiguration courseModulesConfiguration, String id, CourseDocument document) {
        super(courseModulesConfiguration, id, document);
        setExternalId(courseModulesConfiguration.getConfiguration("externalid"));
    }

    public String getExternalId() {
        return mExternalId;
    }

    public void setExternalId(String externalId) {
        mExternalId = externalId;
    }
}
