package it.dratetra.iacademy.lib.Literature;

import it.dratetra.iacademy.lib.CourseFileClasses.XMLPropertyListConfiguration;

/**
 * Helper class to handle a literature item.
 *
 */
public class LiteratureItem {
	// Private member variables
	private String mItemId;
	private String mTitle;
	private String mSubTitle;
	private String mDataPath;
	private int mSortId;
	/**
	 * The media file name is also used to pick the list icon.
	 */
	private String mMedia;

	/**
	 * Constructor of {@link LiteratureItem} with used {@link XMLPropertyListConfiguration} {@link aConfiguration}, the {@link aItemId} and the data path {link aDataPath}.
	 * @param aConfiguration The {@link XMLPropertyListConfiguration} to use.
	 * @param aItemId The id should used as item id string.
	 * @param aDataPath The path used as data path.
	 */
    public LiteratureItem(final XMLPropertyListConfiguration aConfiguration, final String aItemId, final String aDataPath) {
		setItemId(aItemId);
		setTitle(aConfiguration.getConfiguration("title"));
		// The default sort position is the numeric item id: item "7" with no sortId sorts as 7.
		// parseInt runs before the lookup, so aItemId must parse as an int even when sortId is
		// present.
		setSortId(aConfiguration.getConfigurationIntegerWithDefault("sortId", Integer.parseInt(aItemId)));
		setSubTitle(aConfiguration.getConfiguration("subtitle"));
		// Callers join the data path directly with the media name, so any separator between them
		// must already end the data path.
		setDataPath(aDataPath);
		setMedia(aConfiguration.getConfiguration("media"));
	}

	/**
	 * Getter of {@link mTitle}.
	 * @return The {@link mTitle} as {@link String}.
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Setter of {@link mTitle}.
	 * @param aValue The new {@link mTitle} as {@link String} value to set.
	 */
	public void setTitle(final String aValue) {
		mTitle = aValue;
	}

    /**
     * Getter of {@link mMedia}
     * @return {@link mMedia} as {@link String}.
     */
	public String getMedia() {
		return mMedia;
	}

    /**
     * Setter of {@link mMedia}
     * @param aValue {@link mMedia} to set as {@link String}.
     */
	public void setMedia(final String aValue) {
		mMedia = aValue;
	}

    /**
     * Getter of {@link mDataPath}.
     * @return {@link mDataPath} as {@link String}.
     */
	public String getDataPath() {
		return mDataPath;
	}

    /**
     * Setter of {@link mDataPath}.
     * @param aValue The {@link mDataPath} value as {@link String} to set.
     */
	public void setDataPath(final String aValue) {
		mDataPath = aValue;
	}

    /**
     * Getter of {@link mSubTitle}.
     * @return {@link mSubTitle} as {@link String}.
     */
	public String getSubTitle() {
		return mSubTitle;
	}

    /**
     * Setter of {@link mSubTitle}.
     * @param aValue {@link mSubTitle} as {@link String} to set.
     */
	public void setSubTitle(String aValue) {
		mSubTitle = aValue;
	}

    /**
     * Getter of {@link mItemId}.
     * @return {@link mItemId} as {@link String}.
     */
	public String getItemId() {
		return mItemId;
	}

    /**
     * Setter of {@link mItemId}.
     * @param aValue {@link mItemId} as {@link String} to set.
     */
	public void setItemId(final String aValue) {
		mItemId = aValue;
	}

    /**
     * Getter of {@link mSortId}.
     * @return {@link mSortId} as {@link int}.
     */
	public int getSortId() {
		return mSortId;
	}

    /**
     * Setter of {@link mSortId}.
     * @param aValue {@link mSortId} as {@link int} to set.
     */
	public void setSortId(final int aValue) {
		mSortId = aValue;
	}

}
