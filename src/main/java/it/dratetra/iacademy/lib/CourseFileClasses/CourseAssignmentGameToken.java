/*
 * Holds one draggable token of an assignment game: its button image, start and target positions,
 * optional size, and a free tag for callers. Positions and size are parsed from point strings in
 * the token's config node.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import android.graphics.Point;

import it.dratetra.iacademy.lib.Utilities;

public class CourseAssignmentGameToken {

	private Point mDefaultPosition;
	private Point mTargetPosition;
	private Point mTokenSize;
	private String mButtonImage;
	private Object mTag;

	public CourseAssignmentGameToken(XMLPropertyListConfiguration configNode, String tokenID) {
		// The size starts at (0,0), so getTokenWidth and getTokenHeight return 0 when "tokensize"
		// is absent.
		mTokenSize = new Point(0,0);
		setButtonImage(configNode.getConfiguration("buttonimage"));
		setDefaultPosition(Utilities.parsePointString(configNode.getConfiguration("defaultposition"), 0));
		setTargetPosition(Utilities.parsePointString(configNode.getConfiguration("targetposition"), 0));
		if (configNode.getConfiguration("tokensize") != null)
			setTokenSize(Utilities.parsePointString(configNode.getConfiguration("tokensize"), 0));
	}

	public Point getDefaultPosition() {
		return mDefaultPosition;
	}

	public void setDefaultPosition(Point defaultPosition) {
		mDefaultPosition = defaultPosition;
	}

	public Point getTargetPosition() {
		return mTargetPosition;
	}

	public void setTargetPosition(Point targetPosition) {
		mTargetPosition = targetPosition;
	}

	public String getButtonImage() {
		return mButtonImage;
	}

	public void setButtonImage(String buttonImage) {
		mButtonImage = buttonImage;
	}

	/**
	 * The tag is never read or set inside this class, and callers may attach any object to the
	 * token.
	 */
	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public void setTokenSize(Point size) {
		mTokenSize = size;
	}

	public int getTokenWidth() {
		return mTokenSize.x;
	}

	public int getTokenHeight() {
		return mTokenSize.y;
	}
}
