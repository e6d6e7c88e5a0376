/*
 * Holds one glossary entry. The constructor takes the title from the key the entry was listed
 * under, keeps the given data path, and reads the "text" and "media" values from the entry's own
 * configuration. Everything else is plain getters and setters.
 */
package it.dratetra.iacademy.lib.Glossary;

import it.dratetra.iacademy.lib.CourseFileClasses.XMLPropertyListConfiguration;

/**
 * A single glossary entry with its title, text and optional media file.
 */
public class GlossaryItem {
    private String mText;
    private String mTitle;
    private String mMedia;
    private String mDataPath;

    /**
     * The title is the caller's key, not a configuration value. GlossarySection passes an empty
     * string as currentPath.
     */
    public GlossaryItem(XMLPropertyListConfiguration glossaryItem,String key, String currentPath) {
        setTitle(key);
        setDataPath(currentPath);
        setText(glossaryItem.getConfiguration("text"));
        setMedia(glossaryItem.getConfiguration("media"));
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public String getText() {
        return mText;
    }

    public void setText(String mText) {
        this.mText = mText;
    }

    public String getMedia() {
        return mMedia;
    }

    public void setMedia(String mMedia) {
        this.mMedia = mMedia;
    }

    public String getDataPath() {
        return mDataPath;
    }

    public void setDataPath(String mDataPath) {
        this.mDataPath = mDataPath;
    }
}
