/*
 * Reads background image settings for a course module: a layout index and the image width and
 * height, each defaulting to 0. The layout is stored as a raw int and turned into a
 * CourseUnit.BackgroundLayoutType only when read.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

public class CourseBackgroundImageHolder extends CourseModule {

	private int backgroundLayout;		// Layout Type of Background-Image (see @link "CourseUnit.BackgroundLayoutType-Enum")
	private int backgroundImageWidth;	// Width of Background-Image or 0 if not given
	private int backgroundImageHeight;	// Height of Background-Image or 0 if not given
	
	
	public CourseBackgroundImageHolder(XMLPropertyListConfiguration config,
			String moduleIdentifier, CourseDocument document) {
		super(config, moduleIdentifier, document);
		
		setBackgroundLayout(config.getConfigurationIntegerWithDefault("backgroundlayout", 0));
		setBackgroundImageWidth(config.getConfigurationIntegerWithDefault("backgroundwidth", 0));
		setBackgroundImageHeight(config.getConfigurationIntegerWithDefault("backgroundheight", 0));	
	}

	public CourseUnit.BackgroundLayoutType getBackgroundLayout() {
		// The stored int is used as an index into the enum constants, so 0 gives the first
		// constant. A configured value outside the range of constants throws
		// ArrayIndexOutOfBoundsException here, not when the value is set.
		return CourseUnit.BackgroundLayoutType.values()[backgroundLayout];
	}

	public void setBackgroundLayout(int backgroundLayout) {
		this.backgroundLayout = backgroundLayout;
	}

	public int getBackgroundImageWidth() {
		return backgroundImageWidth;
	}

	public void setBackgroundImageWidth(int backgroundImageWidth) {
		this.backgroundImageWidth = backgroundImageWidth;
	}

	public int getBackgroundImageHeight() {
		return backgroundImageHeight;
	}

	public void setBackgroundImageHeight(int backgroundImageHeight) {
		this.backgroundImageHeight = backgroundImageHeight;
	}
}
