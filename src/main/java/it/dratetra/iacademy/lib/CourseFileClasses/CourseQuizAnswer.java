/*
 * Holds one answer option of a quiz question, parsed from a property list: text, comment, optional
 * media and whether it is correct. It also keeps the selection state and a weak link to the image
 * button that shows it. getCheckState combines selection and correctness into one of four states.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import android.widget.ImageButton;

import java.lang.ref.WeakReference;

public class CourseQuizAnswer {


	public enum CheckState {
		CorrectChecked,
		InCorrectChecked,
		CorrectNotChecked,
		InCorrectNotChecked
	}

	private String mAnswerId;
	private String mComment;
	private Boolean mIsCorrect;
	private Boolean mIsSelected = false;
	private String mText;
	private int mImageButtonId;
	/**
	 * Weak, so the answer does not keep its button alive. getImageButton can return null once the
	 * button is collected, and setImageButton must run before getImageButton.
	 */
	private WeakReference<ImageButton> mImageButtonRef;
	private String mMedia;

	public CourseQuizAnswer(XMLPropertyListConfiguration plistConfig, String answerId)
	{
        mAnswerId = answerId;



        setText(plistConfig.getConfiguration("text"));
        setComment(plistConfig.getConfiguration("comment"));

        String correctStr = plistConfig.getConfiguration("iscorrect");

        // Media defaults to an empty string rather than null.
        setMedia(plistConfig.getConfigurationWithDefault("media", ""));

        // Only "true", in any letter case, makes the answer correct; a missing value gives false.
        setIsCorrect(Boolean.parseBoolean(correctStr));
	}

	public Boolean isSelected() {
		return mIsSelected;
	}
	public void setIsSelected(Boolean selected) {
		mIsSelected = selected;
	}

	/**
	 * The NotChecked states say whether leaving the answer unchecked was right. A correct answer
	 * left unchecked gives InCorrectNotChecked, and an incorrect one gives CorrectNotChecked.
	 */
	public CheckState getCheckState(){
		if (this.isSelected())
		{
			if (this.mIsCorrect) 
				return CheckState.CorrectChecked;
			else 
				return CheckState.InCorrectChecked;
		}
		else
		{
			if (this.mIsCorrect) 
				return CheckState.InCorrectNotChecked;
			else 
				return CheckState.CorrectNotChecked;
		}
	}

	public void setImageButton(ImageButton imageButton, int imageButtonId){
		mImageButtonRef  = new WeakReference<ImageButton> (imageButton);
		mImageButtonId = imageButtonId;
	}

	public ImageButton getImageButton(){
		return mImageButtonRef.get();
	}
	
	public int getImageButtonId() {
		return mImageButtonId;
	}
	public void setImageButtonId(int mImageButtonId) {
		this.mImageButtonId = mImageButtonId;
	}

	public String getText() {
		return mText;
	}
	public void setText(String mText) {
		this.mText = mText;
	}
    public Boolean getIsCorrect() {
        return mIsCorrect;
    }
    public void setIsCorrect(Boolean mIsCorrect) {
        this.mIsCorrect = mIsCorrect;
    }
    public String getComment() {
        return mComment;
    }
    public void setComment(String mComment) {
        this.mComment = mComment;
    }

	public String getMedia() {
		return mMedia;
	}

	public void setMedia(String mMedia) {
		this.mMedia = mMedia;
	}
}
