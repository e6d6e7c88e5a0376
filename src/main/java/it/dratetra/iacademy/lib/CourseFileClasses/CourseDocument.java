/*
 * Opens a course folder by reading its CourseData.plist into `CourseData`, then builds the
 * matching `UserData`, restores stored module states for registered users and checks the course
 * signature. Any exception during loading is printed and swallowed, which can leave the data
 * fields null. `GetCourseProgress` turns the per-module states into a percentage.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Library.CourseCollection;
import it.dratetra.iacademy.lib.Library.CourseFileInfo;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.database.access.UserActionDataAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CourseDocument {

	private UserData mUserData;
	private CourseData mCourseData;

	String              documentPath;
	int                 documentNumber;

	int                 shelfIndex;
	Signature           signature;

	public CourseDocument(CourseFileInfo oCourseFileInfo) {
		try {

			// The file URL is concatenated directly with the file name, so it must already end
			// with a path separator.
			File file = new File(oCourseFileInfo.getFileURL() + 
					"CourseData.plist");
			InputStream fStream = new FileInputStream(file);

			XMLPropertyListConfiguration CourseDataPlistFile                                      = new XMLPropertyListConfiguration(fStream);
			fStream.close();

			mCourseData = new CourseData(CourseDataPlistFile, this);
			// `UserData` is built from the course data, so it must come after it. Module states
			// are loaded into it afterwards.
			mUserData = new UserData(mCourseData); 

			// Load the stored module states for registered users
			if(!App.getCurrentUser().isUnregistered() )
			{
				UserActionDataAccess lAction = new UserActionDataAccess(App.getContext().getContentResolver());
				lAction.getModuleStates(mCourseData, mUserData.moduleStates);
			}

			// Check signature
			CourseCollection.checkSignature(oCourseFileInfo.getFileURL(), this, false);


		} catch(FileNotFoundException e) {
			e.printStackTrace();
		} catch(IOException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	// Can be used to reload module states on an opened course
	public void ReloadModuleStates()
	{
		// Reads the stored states into the existing `moduleStates`, without the registered-user
		// check the constructor applies.
		UserActionDataAccess lAction = new UserActionDataAccess(App.getContext().getContentResolver());
		lAction.getModuleStates(mCourseData, mUserData.moduleStates);
	}

	public int GetCourseProgress()
	{
		// Touched counts 0.5, done or failed counts 1, and any other state counts 0. For example,
		// one done and one touched module out of 3 gives 1.5 × 100 / 3 + 0.5, which is 50. An
		// empty course gives 0.
		float currentProgress = 0;

		if(mCourseData.modules.size() == 0)
			return 0;

		for(CourseModule module : mCourseData.modules)
		{
			UserData.ModuleState currentStateForModule = mUserData.GetModuleStateForId(module.getModuleId());
			switch(currentStateForModule)
			{
			case kTouched:
				currentProgress += 0.5;
				break;

			case kDone:
			case kFailed:
				currentProgress += 1.0;
				break;

			default:
				break;
			}

		}

		// The sum is truncated here, so 2.5 of 3 does not count as complete and falls through to
		// 83.
		if((int)currentProgress == mCourseData.modules.size())
			return 100;
		else
			return (int) (currentProgress * 100.0F / mCourseData.modules.size() + 0.5);

	}

	public CourseData getCourseData() {
		return mCourseData;
	}
	public void setCourseData(CourseData courseData) {
		this.mCourseData = courseData;
	}

	public UserData getUserData() {
		return mUserData;
	}
	public void setUserData(UserData userData) {
		this.mUserData = userData;
	}
}
