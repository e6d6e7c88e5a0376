/*
 * A purchase-kind action button that keeps the course id from the "iapcourseid" key in the
 * inherited action field.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

public class IapButton extends ActionButton {
    public IapButton(XMLPropertyListConfiguration rawButton, String buttonKey)
    {
        super(rawButton, buttonKey, ActionKind.PURCHASE);
        this.setCourseId(rawButton.getConfiguration("iapcourseid"));
    }

    public String getCourseId() {
        return this.action;
    }
    public void setCourseId(String courseId) {
        this.action= courseId;
    }
}
