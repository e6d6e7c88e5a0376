/*
 * Describes one course module button with its caption, color, frame, images, password and
 * identifiers read from a property list. It also holds view references that the UI attaches later.
 * Optional appearance rules decide, through isHidden and isEnabled, whether the button is shown
 * and usable. The module's progress state comes from the course document's user data, keyed by the
 * module id.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.TextView;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.Utilities;

import java.util.ArrayList;
import java.util.List;

public class CourseModule {
	
	public static final String ARG_ITEM_ID = "item_id";
	public static final String ARG_SLIDE_ID = "slide_id";

    /**
     * Lookup identifier, which defaults to moduleId when the plist has none.
     */
    private String identifier;
    private String buttonCaption;
	private int buttonCaptionColor;
	private Rect buttonFrame;
	private String buttonImage;
	private String backgroundImage;
	/**
	 * Key for the module state in user data, and the id shown in the fallback caption.
	 */
	private String moduleId;
    private String mPassword;
	/**
	 * These three views are set by the UI after construction and are null until then.
	 */
	private ImageView mStateImage;
    private ImageView mDownloadImage;
    private TextView mTextViewCaption;
	private CourseDocument mCourseDocument;
	public List<ModuleAppearance> appearances;
	
	public CourseModule(XMLPropertyListConfiguration plistConfig, String in_moduleIdString, CourseDocument courseDocument)
	{
		super();
		setModuleId(in_moduleIdString);
		mCourseDocument = courseDocument;

        setIdentifier(plistConfig.getConfigurationWithDefault("identifier", in_moduleIdString));

		setButtonCaption(plistConfig.getConfiguration("buttoncaption"));
		
		setButtonFrame(Utilities.parseRectString(plistConfig.getConfiguration("buttonframe")));
		
		setButtonCaptionColor(Utilities.parseColorString( plistConfig.getConfiguration("buttoncaptioncolor")));
		
		setButtonImage(plistConfig.getConfiguration("buttonimage"));

		setBackgroundImage(plistConfig.getConfiguration("backgroundimage"));

        setPassword(plistConfig.getConfiguration("password"));

        XMLPropertyListConfiguration appearancesPlist = plistConfig.getSubList("appearances");
        // Without an appearances entry the list stays null, which isHidden and isEnabled treat as
        // no rules.
        if (appearancesPlist!=null){
            appearances = new ArrayList<ModuleAppearance>();
            // Builds one ModuleAppearance per key, in the key set's iteration order.
            for (String appKey : appearancesPlist.GetKeySet()) {
                appearances.add(new ModuleAppearance(appearancesPlist.getSubList(appKey), mCourseDocument));
            }
        }

	}

    /**
     * Hidden if any kOnlyVisibleIf rule has unmet conditions. Every rule is checked, not just the
     * first.
     */
    public Boolean isHidden(){
        Boolean retBool = false;
        if (appearances!=null&&appearances.size()>0) {
            for (int i=0; i<appearances.size(); i++){
                if (appearances.get(i).getAppearanceType() == ModuleAppearance.ModuleAppearanceType.kOnlyVisibleIf
                        && !appearances.get(i).ConditionsFulfilled())
                            retBool = true;
            }
        }
        return retBool;
    }

	/**
	 * Disabled if any kOnlyEnabledIf rule is unmet; other rule types don't affect this.
	 */
	public Boolean isEnabled(){
        Boolean retBool = true;
        if (appearances!=null&&appearances.size()>0) {
            for (int i=0; i<appearances.size(); i++){
                if (appearances.get(i).getAppearanceType() == ModuleAppearance.ModuleAppearanceType.kOnlyEnabledIf
                        && !appearances.get(i).ConditionsFulfilled())
                    retBool = false;
            }
        }
        return retBool;
    }


	public UserData.ModuleState getModuleState(){
		return mCourseDocument.getUserData().GetModuleStateForId(this.moduleId);
	}

	public Rect getButtonFrame() {
		return buttonFrame;
	}

	public void setButtonFrame(Rect buttonFrame) {
		this.buttonFrame = buttonFrame;
	}

	public String getButtonImage() {
		return buttonImage;
	}

	public void setButtonImage(String buttonImage) {
		this.buttonImage = buttonImage;
	}

	public String getButtonCaption() {
		return buttonCaption;
	}

    /**
     * A null, empty or whitespace caption is replaced by the "module" string resource, a space and
     * the module id, so id "3" gives that word followed by " 3".
     */
    public String getForcedButtonCaption() {
        if (Utilities.isNotNullNotEmptyNotWhiteSpace(buttonCaption))
            return buttonCaption;
        else
            return String.format("%s %s", App.getContext().getString(R.string.module), this.getModuleId());
    }

	public void setButtonCaption(String buttonCaption) {
		this.buttonCaption = buttonCaption;
	}

	public int getButtonCaptionColor() {
		return buttonCaptionColor;
	}

	public void setButtonCaptionColor(int buttonCaptionColor) {
		this.buttonCaptionColor = buttonCaptionColor;
	}

	public String getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	/**
	 * Empty here; CourseFlashCards overrides reset to reset its cards.
	 */
	public void reset(){
	}

	public ImageView getStateImage() {
		return mStateImage;
	}

	public void setDownloadImage(ImageView mDownloadImage) {
		this.mDownloadImage = mDownloadImage;
	}

    public ImageView getDownloadImage() {
        return mDownloadImage;
    }

    public void setStateImage(ImageView mStateImage) {
		this.mStateImage = mStateImage;
	}

	public TextView getTextViewCaption() {
		return mTextViewCaption;
	}

	public void setTextViewCaption(TextView mTextViewCaption) {
		this.mTextViewCaption = mTextViewCaption;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String mPassword) {
		this.mPassword = mPassword;
	}

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    // Subclasses override this to remove their stored data
    public void deleteCourseData(){
    }
}
