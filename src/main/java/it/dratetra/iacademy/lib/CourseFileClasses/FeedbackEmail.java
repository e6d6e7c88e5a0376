/*
 * Holds a feedback email read from a property-list node: subject, recipients, message body and a
 * flag telling whether the body is HTML. Each value is read once in the constructor and exposed
 * through a getter and setter.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

public class FeedbackEmail {
    private String mSubject;
    private String mToRecipients;
    private String mMessageBody;
    private Boolean mIsHtml;

    public FeedbackEmail(XMLPropertyListConfiguration emailConfiguration) {

        setSubject(emailConfiguration.getConfiguration("subject"));
        setToRecipients(emailConfiguration.getConfiguration("torecipients"));
        setMessageBody(emailConfiguration.getConfiguration("messagebody"));
        // Boolean.parseBoolean gives true only for "true" in any letter case. A missing entry or
        // any other text gives false.
        setIsHtml(Boolean.parseBoolean(emailConfiguration.getConfiguration("ishtml")));
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getToRecipients() {
        return mToRecipients;
    }

    public void setToRecipients(String toRecipients) {
        mToRecipients = toRecipients;
    }

    public String getMessageBody() {
        return mMessageBody;
    }

    public void setMessageBody(String messageBody) {
        mMessageBody = messageBody;
    }

    public Boolean getIsHtml() {
        return mIsHtml;
    }

    public void setIsHtml(Boolean isHtml) {
        mIsHtml = isHtml;
    }

}
