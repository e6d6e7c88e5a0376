/*
 * Base class for a test module. The constructor reads the title and then builds the question list
 * from the "questions" sub-list, asking the subclass through GetQuestion to create each question.
 * reset clears the inherited module state, every question's response and the remembered page
 * index.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import java.util.ArrayList;
import java.util.List;

public abstract class CourseTest extends CourseModule {

    private String mTitle;
    private int mLastPage=0;

    public CourseTest(XMLPropertyListConfiguration courseModulesConfiguration, String id, CourseDocument document) {
        super(courseModulesConfiguration, id, document);
        setTitle(courseModulesConfiguration.getConfiguration("title"));

        String key="";
        Questions = new ArrayList<>();
        XMLPropertyListConfiguration questionsNode=courseModulesConfiguration.getSubList("questions");
        // Questions are looked up by the two-digit keys 01 to 99 in ascending order. Missing keys
        // are skipped, keys beyond 99 are never read, and the list follows key order.
        for (int i=1; i<100; i++) {
            key=String.format("%02d",i);
            XMLPropertyListConfiguration questionNode=questionsNode.getSubList(key);
            if (questionNode!=null) {
                Questions.add(GetQuestion(questionNode,key));
            }
        }
    }

    /**
     * Called from this base constructor once per question node, before any subclass constructor
     * body has run.
     */
    protected abstract CourseTestQuestion GetQuestion(XMLPropertyListConfiguration questionConfiguration, String questionId);

    public List<CourseTestQuestion> Questions;

    /**
     * Linear search by question id; returns null when no question matches.
     */
    public CourseTestQuestion getQuestionById(String questionId) {
        for (CourseTestQuestion question:Questions) {
            if (question.getQuestionId().equals(questionId)) {
                return question;
            }
        }
        return null;
    }

    @Override
    public void reset(){
        super.reset();
        for (CourseTestQuestion question:Questions) {
            question.reset();
        }
        mLastPage = 0;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getLastPage() {
        return mLastPage;
    }

    public void setLastPage(int mLastPage) {
        this.mLastPage = mLastPage;
    }


}
