/*
 * Holds every course collection of the library and stores them as coursesdata.xml. Lookups walk
 * all collections and compare entries by reference, while a course's existence is tested by
 * substring match on the stored path. SaveToFile writes the collections as nested coursepaths and
 * coursepath elements and keeps a backup copy; ReadFromFile rebuilds the list from that format,
 * falls back to the backup, then deletes course folders not named in any path and clears the web
 * import folder. The mIsChanged flag is raised by edits and reset after each read, so callers can
 * tell whether a save is needed.
 */
package it.dratetra.iacademy.lib.Library;

import android.os.Build;
import android.util.Log;
import android.util.Xml;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class CourseCollections extends ArrayList<CourseCollection>
{
	private static final long serialVersionUID = 1L;

	/// <summary>
	/// Remove CourseData from CourseCollection
	/// </summary>
	public void RemoveCourseInfo(CourseFileInfo courseFileInfo)
	{
		// Removes every occurrence by identity from all collections, walking each one backwards so
		// removals do not shift entries not yet visited; the list is marked changed even when
		// nothing was found, since remove does not notify the parent.
		for (int j = 0;j < this.size();j++)
		{
			CourseCollection cc = this.get(j);
			for (int i = cc.size()-1; i>=0;i--)
			{
				if (cc.get(i) == courseFileInfo)
				{
					cc.remove(i);
				}
			}
		}
		setIsChanged(true);
    }

	public int getCourseCount()
	{
		// Counts entries one by one across all collections, which equals the sum of their sizes;
		// the count is zero when no collection exists.
		int result = 0;
		for (int j = 0;j < this.size();j++)
		{
			CourseCollection cc = this.get(j);
			for (int i = 0; i < cc.size();i++)
			{
				result++;
			}
		}
       return result;
    }
	public boolean courseExits(String cidBids)
	{
		for (int j = 0;j < this.size();j++)
		{
			CourseCollection cc = this.get(j);
			for (int i = 0; i < cc.size();i++)
			{
				// A substring test on the path: a folder name such as abc matches any stored path
				// containing abc, including paths of longer names that contain it.
				if (cc.get(i).getFileURL().contains(cidBids))
					return true;
			}
		}
       return false;
    }

    /**
     * Returns the index of the first collection holding this exact instance, or -1.
     */
    public int GetCollectionIndex(CourseFileInfo courseFileInfo)
    {
        for (int j = 0;j < this.size();j++)
		{
			CourseCollection cc = this.get(j);
			for (int i = cc.size()-1; i>=0;i--)
			{
				if (cc.get(i) == courseFileInfo)
				{
					return j;
				}
			}
		}
       return -1;
    }
    
    public void MoveToCollection(CourseFileInfo cfi,int toCollectionIndex)
    {
    	// cfi must be in some collection; otherwise the index is -1 and get throws
    	// IndexOutOfBoundsException. The entry is removed from its old collection via equals and
    	// re-added through add, which marks the list as changed.
    	int fromCollectionIndex = GetCollectionIndex(cfi);
    	CourseCollection fromCollection = this.get(fromCollectionIndex);
    	fromCollection.remove(cfi);

    	CourseCollection toCollection = this.get(toCollectionIndex);

    	toCollection.add(cfi);
    }

    public void exportCollection()
    {
    	// Writes the same content twice to the public course folder, once as the main file and
    	// once as its backup.
    	File file = new File(App.GetPublicCourseBasePath(),"coursesdata.xml");
        SaveToFile(file);
        File file2 = new File(App.GetPublicCourseBasePath(),"coursesdata.backup.xml");
        SaveToFile(file2);
    }
    
    public void importCollection()
    {
    	File file = new File(App.GetPublicCourseBasePath(),"coursesdata.xml");
        ReadFromFile(file);
    }
    
    ///	<summary>
    ///				Serialize CourseDataCollection as xml file.
    ///	</summary>
    public Boolean SaveToFile()
    {
    	// The default target is coursesdata.xml in the app's private files directory.
    	File file = new File(App.getContext().getFilesDir().getAbsolutePath(),"coursesdata.xml");
    	return SaveToFile(file);
    }

    ///	<summary>
    ///				Serialize CourseDataCollection as xml file.
    ///	</summary>
    public Boolean SaveToFile(File file)
    {
    	// backup old file
    	if (file.exists() == true && getCourseCount()>0)
    		Utilities.CopyFileInternal("coursesdata.xml", "coursesdata.backup.xml");
    	
    	// The backup is copied by fixed internal names before writing, only when the target exists
    	// and at least one course is listed, so saving an empty list never overwrites the backup.
    	// A createNewFile failure is only logged; whether the output stream opens decides if
    	// saving goes on.
    	try
		{
			file.createNewFile();
		}
		catch (IOException e1)
		{
			Log.e("IOException", "exception in createNewFile() method");
		}

       	FileOutputStream fileos = null;
		try
		{
        	fileos = new FileOutputStream(file);
		}
		catch (FileNotFoundException e)
		{
			Log.e("FileNotFoundException", "can't create FileOutputStream");
		}
		
		if (fileos == null)
			return false;
		
      // Output shape: a coursecollections root, one coursepaths element per collection with its
      // title, and one coursepath element per entry with path, optional thumbnail, title and id,
      // and webcontent always written as 1 or 0.
      XmlSerializer serializer = Xml.newSerializer();
      try
      {
    	  // we set the FileOutputStream as output for the serializer, using UTF-8 encoding
    	  serializer.setOutput(fileos, "UTF-8");
    	  // Write <?xml declaration with encoding (if encoding not null) and standalone flag (if standalone not null)
    	  serializer.startDocument(null, Boolean.valueOf(true));
    	  // set indentation option
    	  serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

    	  // start the root tag
    	  serializer.startTag(null, "coursecollections");
    	  for (int j = 0;j < this.size();j++)
    	  {
    		  CourseCollection cc = this.get(j);
    		  serializer.startTag(null,"coursepaths");
    		  serializer.attribute(null, "title", cc.getTitle());

    		  for (int i = 0; i < cc.size();i++)
    		  {
    			  CourseFileInfo ci = cc.get(i);
    			  serializer.startTag(null,"coursepath");
    			  serializer.attribute(null, "path", ci.fileURL);
    			  if (ci.thumbURL != null)
    				  serializer.attribute(null, "thumbnail", ci.thumbURL);
    			  if (Utilities.isNotNullNotEmptyNotWhiteSpace(ci.getTitle()) == true)
    				  serializer.attribute(null, "title", ci.getTitle());
    			  if (Utilities.isNotNullNotEmptyNotWhiteSpace(ci.getCourseId()) == true)
    				  serializer.attribute(null, "id", ci.getCourseId());
    			  serializer.attribute(null, "webcontent", ci.getHasWebContentView()?"1":"0");
    			  serializer.endTag(null,"coursepath");
    		  }
    		  serializer.endTag(null,"coursepaths");
    		}
    	  // end root tag
    	  serializer.endTag(null, "coursecollections");
    	  serializer.endDocument();
    	  // write xml data into the FileOutputStream
    	  serializer.flush();
    	  // finally we close the file stream
    	  fileos.close();
    	  return true;
      }
      catch (Exception e)
      {
    	  // On any write error the stream is closed quietly and the internal backup is copied back
    	  // over coursesdata.xml before returning false.
    	  Log.e("Exception", "error occurred while creating xml file");
    	  try
    	  {
    		  fileos.close();
    	  }
    	  catch (Exception ex){}
    	  // restore the last backup
    	  Utilities.CopyFileInternal("coursesdata.backup.xml", "coursesdata.xml");
    	  return false;
      }
    }

    public void FirstInit(String coursePath)
    {
        // Seeds the list with one collection titled with the my-courses string; the flag is set
        // directly because adding to this list does not mark it changed.
        CourseCollection cc = new CourseCollection(this);
        App.getAppResources();
        cc.setTitle(App.getAppResources().getString(R.string.title_my_courses));
       	this.add(cc);
       	mIsChanged = true;
        
        // check if the course folder exists and create it if necessary
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) 
        {
        	// The course folder is only checked or created on Android versions below API level R.
        	Utilities.CheckDirectory(coursePath);
        }
    }
    
	/**
	 * Raised by edits to collections and by FirstInit, and cleared after every read.
	 */
	private boolean mIsChanged = false;
    public boolean isIsChanged()
    {
		return mIsChanged;
	}
	public void setIsChanged(boolean isChanged)
    {
		this.mIsChanged = isChanged;
	}
    ///	<summary>
    ///				Deserialize CourseDataCollection from xml file.
    ///	</summary>
    public void ReadFromFile()
    {
    	File file = new File(App.getContext().getFilesDir().getAbsolutePath(),"coursesdata.xml");
        // When the main file cannot be read the backup is loaded instead; its result is ignored,
        // so if both fail the list stays empty.
        if (ReadFromFile(file) == false)
        {
        	// there was an problem with the file - we take the backup file
            file = new File(App.getContext().getFilesDir().getAbsolutePath(),"coursesdata.backup.xml");
        	ReadFromFile(file);
        }
    }

    ///	<summary>
    ///				Deserialize CourseDataCollection from xml file.
    ///	</summary>
    public boolean ReadFromFile(File file)
    {
    	boolean result = false;
    	// The list is cleared first, so a failed parse leaves it empty or holding whatever was
    	// read before the error.
    	this.clear();

    	XmlPullParser parser =  Xml.newPullParser();

    	try (FileInputStream in = new FileInputStream(file))
        {
            InputStreamReader reader = new InputStreamReader(in);
        	parser.setInput(reader);

            boolean done = false;
            int eventType = parser.getEventType();
            CourseCollection cc = null;
            // Parsing stops at the closing coursecollections tag or the end of the document; all
            // other tags are skipped.
            while (eventType != XmlPullParser.END_DOCUMENT &&
            		!done)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.END_TAG:
                        String tagname = parser.getName();
                        if (tagname.equalsIgnoreCase("coursecollections"))
                        {
                            done = true;
                        }
                        break;

                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (name.equalsIgnoreCase("coursepaths"))
                        {
                            cc = new CourseCollection(this);
                            this.add(cc);
                            cc.setTitle(parser.getAttributeValue("", "title"));
                        }
                        else if (name.equalsIgnoreCase("coursepath"))
                        {
                        	// A coursepath that appears before any coursepaths element is skipped
                        	// because there is no collection to add it to.
                        	if (cc !=null)
                        	{
                        		CourseFileInfo cfi = new CourseFileInfo();
                        		cc.add(cfi);
                        		// Missing path, thumbnail, title or id attributes are stored as
                        		// null.
                        		cfi.setFileURL(parser.getAttributeValue("", "path"));
                        		cfi.setThumbURL(parser.getAttributeValue("", "thumbnail"));
                        		cfi.setTitle(parser.getAttributeValue("", "title"));
                        		cfi.setCourseId(parser.getAttributeValue("", "id"));

                        		// the attribute may be missing; then the property is false
                        		String temp = parser.getAttributeValue("", "webcontent");
                        		if (temp == null)
                        		{
                        			cfi.setHasWebContentView(false);
                        		}
                        		else
                        			cfi.setHasWebContentView(temp.equals("1"));
                        	}
                        }
                        break;
                }
                eventType = parser.next();
            }

            reader.close();
            in.close();
            result = true;
        }
        catch (Exception e)
        {
          Log.e("Exception", e.getMessage());
        }
    	
    	// Reset after parsing because each cc.add during the read marked the list as changed.
    	setIsChanged(false);

        if (result == true)
        {
        	try
        	{
	        	// The folder cleanup runs at most once while the App flag stays unset, and only
	        	// when the list holds a course, so an empty list never deletes every course
	        	// folder; a folder survives only if its name appears in some stored path.
	        	if (App.mCheckForUnvalidFoldersDone == false && this.getCourseCount()>0)
	        	{
	        		File[] files = App.GetCoursePaths();
		            for(final File fileEntry : files)
		            {
		            	if (fileEntry.isDirectory() == true)
		            	{
		            		String name = fileEntry.getName();
		            		if (this.courseExits(name) == false)
		            		{
		            			// the directory is not listed in coursesdata.xml, so delete it
		            			Utilities.DeleteRecursive(fileEntry);
		            		}
		            	}
		            }
		            App.mCheckForUnvalidFoldersDone = true;
	        	}
        	}
        	catch (Exception ex)
        	{
        		Log.e("library.example", ex.getMessage());
        	}
        }
        
    	// remove all temporary files from the Imported files directory
    	try
    	{
            // Temporary files in the web import folder are deleted after every read, whether or
            // not parsing succeeded; a failure here is only logged.
            File[] files = App.GetWebImportFilePath().listFiles();
            for (File fnew : files)
            {
            	Utilities.DeleteRecursive(fnew);
            }
    	}
    	catch (Exception ex)
    	{
    		Log.e("library.example", ex.getMessage());
    	}
    	return result;
    }
}
