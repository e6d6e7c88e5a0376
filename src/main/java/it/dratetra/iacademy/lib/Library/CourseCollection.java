/*
 * Holds one titled group of CourseFileInfo entries and imports course archives into it. An import
 * extracts the archive into a new course folder, then SetCourseInfo reads the CourseDocument,
 * verifies its signature, license type and expiry, and on success adds the entry and upserts its
 * database record; the result is an error message, with null meaning success. checkSignature
 * builds an AES key from the course id UUID and the file count in Signature.plist, decrypts the
 * stored signature, and derives a second key from it that checks the SHA-1 of the listed files.
 * Adding an entry flags the owning CourseCollections as changed so it gets saved.
 */
package it.dratetra.iacademy.lib.Library;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseData;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseDocument;
import it.dratetra.iacademy.lib.CourseFileClasses.XMLPropertyListConfiguration;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Utilities;
import it.dratetra.iacademy.lib.database.access.CoursesDataAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.UUID;

public class CourseCollection extends ArrayList<CourseFileInfo>
{
   private static final long serialVersionUID = 1L;

   ///	<summary>
   ///				Title of this collection.
   ///	</summary>
   private String mTitle = "";

   /**
    * Owning list, told through setIsChanged about each add; may be null, in which case adds are
    * not reported.
    */
   private CourseCollections mParent;
   
   ///	<summary>
   ///				Initializes a new instance of the <see cref="CourseCollection"/> class.
   ///	</summary>
   public CourseCollection(CourseCollections parent)
   {
      super();
      mParent = parent;
   }

   ///	<summary>
   ///				Take a filepath with the extracted *.course File for the FileURL property.
   ///				Returns an error message, or null on success.
   ///	</summary>
   public String SetCourseInfo(File fileToExtract, File dirToExtract, Boolean ignoreFreeCheck)
   {
	   String result = null;
	   // The entry's FileURL is the extracted folder with a trailing separator, and CourseDocument
	   // reads the course from it, so it must be set before the document is built.
	   CourseFileInfo cfi = new CourseFileInfo();
      cfi.setFileURL(dirToExtract.getAbsolutePath() + File.separator);

      // Title, coverimage
      CourseDocument coursedoc = new CourseDocument(cfi);
      cfi.setTitle(coursedoc.getCourseData().getTitle());
      cfi.setCourseId(coursedoc.getCourseData().courseLicense.mCidString);
      cfi.setCourseBuildId(coursedoc.getCourseData().courseLicense.mBidString);
      cfi.setHasWebContentView(coursedoc.getCourseData().hasWebContentView());
      // Checks run in order: signature over every listed file, then license type, then expiry;
      // only an invalid signature deletes the extracted folder and the source file here, while the
      // other failures leave cleanup to the caller.
      if (!checkSignature(dirToExtract.getAbsolutePath(), coursedoc, true))
      {
    	   Utilities.DeleteRecursive(dirToExtract);
    	   if (fileToExtract != null)
    		   Utilities.DeleteRecursive(fileToExtract);
    	   result = App.getAppResources().getString(R.string.message_course_is_not_valid);
      }
      else
      if (ignoreFreeCheck == false && !coursedoc.getCourseData().courseLicense.mLicenceType.equals("test"))
      {
    	   // Unless ignoreFreeCheck is true, any license type other than test is rejected.
    	   result = App.getAppResources().getString(R.string.message_cannot_import_nonfree_course);
      }
      else
      if (coursedoc.getCourseData().courseLicense.mValidTo.before(Calendar.getInstance().getTime()))
      {
    	   result = App.getAppResources().getString(R.string.message_course_is_expired, coursedoc.getCourseData().getTitle());
      }
      else
      {
	      cfi.setThumbURL(coursedoc.getCourseData().getCover());
	      // add marks the parent as changed, so the new entry is written on the next save.
	      this.add(cfi);

	      // insert or update record
	      CourseData mCourseData = new CourseDocument(cfi).getCourseData();

	      // The course record is filled from a freshly built CourseDocument's license and format
	      // data and written with insertOrUpdate.
	      CoursesDataAccess.Course course = new CoursesDataAccess.Course();
	      course.CourseIdentifier = mCourseData.courseLicense.mCidString;
	      course.BuildIdentifier = mCourseData.courseLicense.mBidString;
	      course.FileFormatVersion = mCourseData.getFileFormatVerison();
	      course.License = mCourseData.courseLicense.mLicenceType;
	      course.Syncable = mCourseData.isSyncable() ? 1 : 0;
   		  CoursesDataAccess da = new CoursesDataAccess(App.getContext().getContentResolver());
	      da.insertOrUpdate(course);
      }
	return result;
   }

   public String ImportCourse(File file, boolean ignoreFreeCheck)
   {
      String result = null;
      try
      {
	      File destinationPath = App.GetNewCourseFilePath();
	      // The archive is extracted into a newly allocated course folder; afterwards the source
	      // file is deleted whether or not extraction and validation succeed, and any non-blank
	      // result removes the extracted folder too.
	      if (Utilities.DecompressApache(file.getAbsolutePath(), destinationPath.getAbsolutePath() + File.separator))
	      {
	    	  result = this.SetCourseInfo(file, destinationPath, ignoreFreeCheck);
	      }
	      else
	      {
		     	result = App.getAppResources().getString(R.string.message_course_could_not_extracted);
	      }
	      Utilities.DeleteRecursive(file);
	      // if there is an error we have to make sure the directory will be deleted
	      if (Utilities.isNotNullNotEmptyNotWhiteSpace(result))
		      Utilities.DeleteRecursive(destinationPath);
      }
      catch (Exception ex)
      {
    	  // an exception without a message (NullPointerException) still reports a failure
    	  result= Utilities.isNotNullNotEmptyNotWhiteSpace(ex.getMessage()) ? ex.getMessage() : ex.toString();
      }
      return result;
   }
   public String ImportCourse(Context context, Uri srcUri, boolean ignoreFreeCheck)
   {
      String result = null;
      try
      {
    	  File destinationPath = App.GetNewCourseFilePath();
    	  InputStream inputStream = context.getContentResolver().openInputStream(srcUri);
	      if (Utilities.DecompressApache(inputStream, destinationPath.getAbsolutePath() + File.separator))
	      {
	    	  // null is passed as the source file because content read from a Uri is not a local
	    	  // file that SetCourseInfo could delete on an invalid signature.
	    	  result = this.SetCourseInfo(null, destinationPath, ignoreFreeCheck);
	      }
	      else
	      {
		     	result = App.getAppResources().getString(R.string.message_course_could_not_extracted);
	      }
	      // if there is an error we have to make sure the directory will be deleted
	      if (Utilities.isNotNullNotEmptyNotWhiteSpace(result))
		      Utilities.DeleteRecursive(destinationPath);
      }
      catch (Exception ex)
      {
    	  result = Utilities.isNotNullNotEmptyNotWhiteSpace(ex.getMessage()) ? ex.getMessage() : ex.toString();
      }
      return result;
	}
   ///	<summary>
   ///				Check if digital signature is valid or not
   ///	</summary>
   public static boolean checkSignature(String courseBasePath, CourseDocument coursedoc, boolean fileCheck)
   {
      // With license checking turned off every course is accepted without reading Signature.plist.
      if (!Globals.CHECK_LICENSE)
      {
         return true;
      }
      
      boolean result = true;
      XMLPropertyListConfiguration plist;
      try
      {
         // Parse Signature.plist
         File plistFile = new File(courseBasePath, "Signature.plist");
         FileInputStream in = null;
         try
         {
        	 in = new FileInputStream(plistFile);
             plist = new XMLPropertyListConfiguration(in);
         } catch (Exception e) 
         {
        	 // A parse failure leaves plist null, so the next access throws and the outer catch
        	 // returns false.
        	 plist = null;
             Log.e("library.example","", e);
         }
         finally
         {
            if (in != null) 
            	in.close();
         }
         
         String ls = plist.getSubList("fileinfo").getConfiguration("signature");
         XMLPropertyListConfiguration filelist = plist.getSubList("files");

         byte[] sig = Base64.decode(ls,Base64.DEFAULT);

         byte[] pidPublicKey = uuidToBytes(coursedoc.getCourseData().courseLicense.mCid);

         // Create symmetric key from PublicKeyReference and FileCount
         long fileCount = filelist.GetKeySet().size() + 1;
         // The key uses the number of listed files plus one, written as an 8-byte little-endian
         // long; e.g. 9 listed files give count = 0A 00 00 00 00 00 00 00.
         ByteBuffer buffer =  ByteBuffer.wrap(new byte[8]);
         buffer.order(ByteOrder.LITTLE_ENDIAN);
         buffer.putLong(fileCount);

         byte[] count = buffer.array();
         // The 32-byte key is assembled from count byte 3, UUID bytes 4 to 14, count bytes 0 to 3
         // and all 16 UUID bytes; with the example count, key byte 0 is 00 and bytes 12 to 15 are
         // 0A 00 00 00.
         byte[] reversesymkey = new byte[32];

         //reversesymkey[0..0] = count[3..3];
         System.arraycopy(count, 3, reversesymkey, 0, 1);
         // reversesymkey[1..11] = pidPublicKey[4..14];
         System.arraycopy(pidPublicKey, 4, reversesymkey, 1, 11);
         //reversesymkey[12..15] = count[0..3];
         System.arraycopy(count, 0, reversesymkey, 12, 4);
         //reversesymkey[16..31] = pidPublicKey[0..15];
         System.arraycopy(pidPublicKey, 0, reversesymkey, 16, pidPublicKey.length);

         // The decrypted signature is an ASCII Base64 string; its decoded bytes must be at least
         // 16 long because symkey takes 16 of them, and a shorter result throws so the check
         // returns false.
         byte[] signResult = Base64.decode((Utilities.getAsciiString((Utilities.AESCryptor.decryptP7(reversesymkey, sig)))),Base64.DEFAULT);

         // CourseDataKey = Pid + SignResult to string
         byte[] symkey = new byte[32];
         // symkey is UUID bytes 0 to 9, then 16 signature bytes, then UUID bytes 10 to 15.
         System.arraycopy(pidPublicKey, 0, symkey, 0, 10);
         System.arraycopy(signResult, 0, symkey, 10, 16);
         System.arraycopy(pidPublicKey, 10, symkey, 26, 6);
        
         // One 64 KB read buffer is reused for every file hash.
         byte[] buf = new byte[65536];
         
         // check
         String courseDataPlistFilename = "CourseData.plist";
         
         // With fileCheck true every file in the files list must match and the first mismatch
         // returns false; otherwise only CourseData.plist is checked. An empty files list leaves
         // the result true.
         if (fileCheck == true)
         {
        	 for (String key : filelist.GetKeySet())
        	 {
        		 result = checkFile(courseBasePath, key, buf, symkey, filelist);
        		 if (!result)
        			 return result;
        	 }
         }
         else
         {
        	 result = checkFile(courseBasePath, courseDataPlistFilename, buf, symkey, filelist);
        	 if (!result)
        		 return result;
         }
      }
      catch (Exception e)
      {
         result = false;
      }
      return result;
   }
   
   private static boolean checkFile(String coursedoc, String key, byte[] buf, byte[] symkey, XMLPropertyListConfiguration filelist) throws Exception
   {
	   boolean result;
	   // The stored value for the file name is Base64-decoded, AES-decrypted with symkey to an
	   // ASCII Base64 string and decoded again into the expected SHA-1 bytes, which must equal the
	   // hash of that file under the course folder.
	   byte[] encodedSignature = Base64.decode((Utilities.getAsciiString(Utilities.AESCryptor.decryptP7(symkey, Base64.decode(filelist.getConfiguration(key),Base64.DEFAULT)))),Base64.DEFAULT);
       byte[] checksum = Utilities.getSHA1FromFileContent(new File(coursedoc, key), buf);
       result = Arrays.equals(encodedSignature, checksum);
       return result;
   }
   
   ///	<summary>
   ///				Converts UUID to Byte-Array.
   ///	</summary>
   ///	<param name="uuid">UUID to convert.</param>
   ///	<returns>Byte-Array.</returns>
   public static byte[] uuidToBytes(UUID uuid)
   {
      return uuidToBytes(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
   }
   /// <summary>
   ///				Converts UUID represented by <paramref name="mostBits"/> and
   ///				<paramref name="leastBits"/> into Byte-Array.
   /// </summary>
   /// <param name="mostBits">Upper bytes of UUID.</param>
   /// <param name="leastBits">Lower bytes of UUID.</param>
   /// <returns>Byte-Array.</returns>
   public static byte[] uuidToBytes(long mostBits, long leastBits)
   {
      byte[] buffer = new byte[16];

      for (int i = 0; i <= 3; i++)
      {
         // The first eight bytes are reversed in groups of 4, 2 and 2; e.g. mostBits
         // 0x0011223344556677 gives 33 22 11 00, then 55 44, then 77 66.
         buffer[3 - i] = (byte)(mostBits >>> ((7-i)*8));
      }
      for (int i = 4; i <= 5; i++)
      {
         buffer[5 - (i - 4)] = (byte)(mostBits >>> ((7-i)*8));
      }
      for (int i = 6; i <= 7; i++)
      {
         buffer[7 - (i - 6)] = (byte)(mostBits >>> ((7-i)*8));
      }

      // The shift distance (7 - i) * 8 is negative here, but Java uses only the low six bits of a
      // long shift count, so i = 8 shifts by 56 and i = 15 by 0, writing leastBits in big-endian
      // order.
      for (int i = 8; i < 16; i++)
      {
         buffer[i] = (byte)(leastBits >>> ((7 - i)*8));
      }

      return buffer;
   }
   
   /**
    * Identity comparison keeps two collections with equal contents distinct, so lookups and
    * removals in CourseCollections hit the exact instance.
    */
   @Override
   public boolean equals(Object o) 
   {
      // use default object reference comparison
      return (this == o);
  }
   
   /**
    * Only this single-element add reports changes to the parent; other ArrayList mutators such as
    * remove do not.
    */
   @Override
	public boolean add(CourseFileInfo object)
   {
      // mark the parent collection list as changed
      if (mParent !=  null) 
    	  mParent.setIsChanged(true);
      return super.add(object);
   }

   ///	<summary>
   ///				Gets or sets the title.
   ///	</summary>
   ///	<value>The title.</value>
   public String getTitle()
   {
      return mTitle;
   }
   public void setTitle(String title)
   {
      mTitle = title;
   }
}
