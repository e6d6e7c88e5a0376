/*
 * Keeps one learner's progress in a course: a state for each module id, the learner's notes, and a
 * course instance id, all read from and written back to a user data XML file in the course folder.
 * The constructors fill these fields through ReadFromFile, which also hands saved assessment
 * progress to the CourseData it is given. ApplyModuleStateForId is the main write path: it stores
 * an accepted state, rewrites the whole file, records the action through UserActionDataAccess and,
 * for enterprise users, queues progress and tells the update manager. Most methods read Globals'
 * current course document and info rather than stored references, so they expect this object to
 * belong to the current course. The file name depends on App's current user, so reads and writes
 * must happen under the same user.
 */
package it.dratetra.iacademy.lib;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import it.dratetra.iacademy.R;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssessment;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseAssessmentQuestion;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseData;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseFlashCard;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseFlashCards;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseModule;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseTestQuestion;
import it.dratetra.iacademy.lib.CourseFileClasses.CourseUserNote;
import it.dratetra.iacademy.lib.Library.CourseFileInfo;
import it.dratetra.iacademy.lib.Webrequests.Classes.Webrequest;
import it.dratetra.iacademy.lib.database.access.UserActionDataAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

// contains the user specific information about a course
public class UserData {

	public final String TAG = "UserData";

    // integer values: kUntouched = 1, kTouched = 2, kDone = 3, kFailed = 4
	public static enum ModuleState {
		kUntouched,
		kTouched,
		kDone,
        kFailed;
		
		/**
		 * Turns the stored integer codes back into states; any value outside 1 to 4 gives null,
		 * not kUntouched, so for example fromInteger(0) must be checked by the caller.
		 */
		public static ModuleState fromInteger(int x) {
			switch(x) {
			case 1:
				return kUntouched;
			case 2:
				return kTouched;
			case 3:
				return kDone;
            case 4:
                return kFailed;
			}
			
			return null;
		}
		
		public static ModuleState fromString(String state) {
			// Case is ignored, so "DONE" gives kDone, and unknown text falls back to kUntouched; a
			// null argument throws a NullPointerException, because equalsIgnoreCase is called on
			// it.
			if (state.equalsIgnoreCase("untouched"))
				return kUntouched;
			else if (state.equalsIgnoreCase("touched"))
				return kTouched;
			else if (state.equalsIgnoreCase("done"))
				return kDone;
            else if (state.equalsIgnoreCase("failed"))
                return kFailed;
			
			return kUntouched;
		}
		
		public static int ToInteger(ModuleState state) {
			// The inverse of fromInteger for all four constants; a null state throws here, since
			// switching on an enum reference dereferences it.
			switch(state) {
            case kUntouched:
                    return 1;
			case kTouched:
				return 2;
			case kDone:
				return 3;
            case kFailed:
                    return 4;
			default:
				return 1;
			}
		}

        // failed counts the same as touched here
        public static int ToIntegerComparable(ModuleState state) {
            // This ranking decides ApplyModuleStateForId: kUntouched 1, kTouched and kFailed 2,
            // kDone 3. Because kFailed never outranks kTouched here, that method needs its own
            // clause to let kFailed replace kTouched.
            switch(state) {
                case kTouched:
                    return 2;
                case kDone:
                    return 3;
                case kFailed:
                    return 2;
                default:
                    return 1;
            }
        }

		public static String ToString(ModuleState state) {
			// Gives the lower-case names that fromString accepts, so a state written by SaveToFile
			// reads back as the same constant; kUntouched is covered by the default branch.
			switch(state) {
			case kTouched:
				return "touched";
			case kDone:
				return "done";
            case kFailed:
                return "failed";
			default:
				return "untouched";
			}
		}
	}
	
	/**
	 * Keyed by module id, and a missing key means untouched. Hashtable rejects null keys and
	 * values, so putting a null id or state throws.
	 */
	public Hashtable<String, ModuleState> moduleStates;
	/**
	 * Kept in insertion order until SortUserNotes runs, and SaveToFile writes the notes in this
	 * order.
	 */
	public List<CourseUserNote> userNotes;

    // unique id of this course instance, replaced by the stored one if the user data file has it
    private String mCourseInstanceId;
    /**
     * Holds the value from the courseinstanceid tag when the file has one, otherwise the random
     * UUID set in the constructor, which the next SaveToFile writes out.
     */
    public String getCourseInstanceId() {return mCourseInstanceId;}
	
	// loads the user data of the current course
	public UserData(CourseData courseDoc) {
		super();
		moduleStates = new Hashtable<String, ModuleState>();
		userNotes = new ArrayList<CourseUserNote>();
        // Set before reading so that ReadFromFile can overwrite it with the stored id; with no
        // file, this new id stays in use.
        mCourseInstanceId = UUID.randomUUID().toString().toUpperCase();
		// Reads from the current course folder in Globals, while courseDoc only receives the saved
		// assessment progress.
		ReadFromFile(Globals.getCurrentCourseInfo().getFileURL(), courseDoc);
	}
	
	public UserData(CourseFileInfo courseFileInfo, CourseData courseData) {
		super();
		moduleStates = new Hashtable<String, ModuleState>();
		userNotes = new ArrayList<CourseUserNote>();
        mCourseInstanceId = UUID.randomUUID().toString().toUpperCase();
		// Unlike the other constructor, the folder comes from the given file info, so the course
		// does not have to be the current one.
		ReadFromFile(courseFileInfo.getFileURL(), courseData);
	}

    // the userdata.xml name changes, depending if the user is logged in or not
    public static String getUserDataFileName() {
        // Registered users get their user name as a prefix, so user "user1" reads and writes
        // "user1userdata.xml", while "unreg_user" shares the plain name.
        if (!App.getCurrentUser().mUserName.equals("unreg_user")) {
            return App.getCurrentUser().mUserName + "userdata.xml";
        } else {
            return "userdata.xml";
        }
    }
	
	public ModuleState GetModuleStateForId(String moduleId) {
		// Ids with no stored state give kUntouched. A kDone flash card module is rechecked: if the
		// next repetition time of the card from getCardByNextRepetition has passed, the state is
		// forced back to kTouched, so this read can also save the file and send an action.
		ModuleState state = null;
		state = moduleStates.get(moduleId);
		if (state != null) {
			if (state == ModuleState.kDone) {
				// The module is looked up in Globals' current course, so moduleId is expected to
				// belong to that course.
				CourseData doc = Globals.getCurrentCourseDocument().getCourseData();
				CourseModule module = doc.GetModuleById(moduleId);
				if (module instanceof CourseFlashCards) {
					// check for the next revision
					CourseFlashCard nextCard = ((CourseFlashCards) module).getCardByNextRepetition();
					if (nextCard != null) {
						Date nextRep = nextCard.getNextRepetition();
						if (nextRep.getTime() < System.currentTimeMillis()) {
							// switch state back to touched
                            Globals.getCurrentCourseDocument().getUserData().ApplyModuleStateForId(ModuleState.kTouched, module.getModuleId(), module.getIdentifier(), true);
							// The local copy is changed as well, so the caller gets kTouched on
							// this same call.
							state = ModuleState.kTouched;
						}
					}
				}
			}
		}
		
		if (state == null)
			return ModuleState.kUntouched;
		else
			return state;
	}
	
	public void ApplyModuleStateForId(ModuleState state, String moduleId, String moduleIdentifier) {
		// No force: a lower or equal-ranked state is dropped, so applying kTouched to a kDone
		// module changes nothing, saves nothing and sends nothing.
		ApplyModuleStateForId(state, moduleId, moduleIdentifier, false);
	}

    // checks if all the modules of the current course are done or failed
    public boolean isCurrentCourseFinished() {
        // Starts true, so a course with no modules counts as finished; the first module with no
        // state, kUntouched or kTouched sets false and ends the loop.
        Boolean courseFinished = true;
        CourseData doc = Globals.getCurrentCourseDocument().getCourseData();
        ModuleState singleModuleState;
        for (CourseModule module : doc.modules) {
            singleModuleState = moduleStates.get(module.getModuleId());
            if (singleModuleState == null || singleModuleState.equals(ModuleState.kUntouched) ||
                    singleModuleState.equals(ModuleState.kTouched)) {
                courseFinished = false;
                break;
            }
        }
        return courseFinished;
    }

	public void ApplyModuleStateForId(ModuleState state, String moduleId, String moduleIdentifier, boolean forceState) {
		// Null when the module has no entry yet, and then any state is accepted.
		ModuleState oldState = moduleStates.get(moduleId);
		// A state only replaces an existing one when it ranks higher in ToIntegerComparable order,
		// or when kFailed replaces kTouched, unless forceState is set. For example, an old kFailed
		// is overwritten by a later kDone (a passed retake), but an old kDone ignores a later
		// kFailed. Only the flash card revision check passes true, so it can move kDone back to
		// kTouched.
		if (oldState == null || forceState || (ModuleState.ToIntegerComparable(oldState) < ModuleState.ToIntegerComparable(state))
				|| (oldState == ModuleState.kTouched && state == ModuleState.kFailed)) {
			moduleStates.put(moduleId, state);

            // Each accepted change rewrites the whole user data file before anything is sent; a
            // rejected change skips this and every step below.
            SaveToFile(Globals.getCurrentCourseInfo().getFileURL());

            // save and send the user's action to the back-end
            UserActionDataAccess userActionDataAccess = new UserActionDataAccess(App.getContext().getContentResolver());
            // The action is stamped with the current time in UTC with milliseconds. Syncable
            // courses record it as CS_NEW, and others as CS_STATE_CHANGED.
            userActionDataAccess.saveAndSendUserAction(Globals.getCurrentCourseDocument().getCourseData(),
                    moduleIdentifier,
                    state,
                    DateTimeUtils.getUTCDateTimeStringWithMillis(System.currentTimeMillis()),
                    Globals.getCurrentCourseDocument().getCourseData().isSyncable() ?
                            UserActionDataAccess.ChangeState.CS_NEW : UserActionDataAccess.ChangeState.CS_STATE_CHANGED);

            // Progress is queued only when the course allows sending progress and the user is an
            // enterprise user. The last argument is false here, where resetUserData passes true.
            if (Globals.getCurrentCourseDocument().getCourseData().getSendProgress()) {
                if (App.getCurrentUser().mUserType == Webrequest.UserType.Enterprise) {
                    App.getCourseProgressStack().addProgress(App.getCurrentUser().mUserName,
                                                             Globals.getCurrentCourseDocument().getCourseData().getIdForProgress(mCourseInstanceId),
                                                             Globals.getCurrentCourseDocument().getCourseData().courseLicense.mCidString,
                                                             Globals.getCurrentCourseDocument().GetCourseProgress(), false);
                }
            }

            // inform the update manager when a module is done or failed, along with whether the course is finished
            if (App.getCurrentUser().mUserType == Webrequest.UserType.Enterprise && (state.equals(ModuleState.kDone) || (state.equals(ModuleState.kFailed)))) {
                // Reached only for kDone or kFailed from an enterprise user. The check runs after
                // the new state is stored, so the module just marked counts toward the finished
                // result.
                Boolean courseFinished = isCurrentCourseFinished();
                Globals.getUpdateManager().applyStateChange(Globals.getCurrentCourseDocument().getCourseData().courseLicense.mCidString,
                                                            moduleIdentifier, courseFinished);
            }
		}
	}

    // sends the result of a single assessment if the course allows it
    public void PutAssessmentResult(CourseData courseData, CourseAssessment assessment) {
        // The send flag is read from the current course document, but the given courseData goes to
        // the stack, and the raw instance id is passed rather than getIdForProgress.
        if ((App.getCurrentUser().mUserType == Webrequest.UserType.Enterprise) &&
            Globals.getCurrentCourseDocument().getCourseData().getSendAssessmentData()) {
            App.getCourseProgressStack().addAssessmentResult(App.getCurrentUser().mUserName,
                                                             mCourseInstanceId, courseData, assessment);
        }
    }

    // queues the current course progress for the user
    public void startProgressForUser() {
        // Queues the same progress report as ApplyModuleStateForId under the same conditions, but
        // without any state change.
        if (Globals.getCurrentCourseDocument().getCourseData().getSendProgress()) {
            if (App.getCurrentUser().mUserType == Webrequest.UserType.Enterprise) {
                App.getCourseProgressStack().addProgress(App.getCurrentUser().mUserName,
                                                         Globals.getCurrentCourseDocument().getCourseData().getIdForProgress(mCourseInstanceId),
                                                         Globals.getCurrentCourseDocument().getCourseData().courseLicense.mCidString,
                                                         Globals.getCurrentCourseDocument().GetCourseProgress(), false);
            }
        }
    }
	
	private void ReadFromFile(String path, CourseData courseDoc) {
        // Tags are matched by name at any depth. The try-with-resources closes the reader and the
        // stream, even on failure.
        XmlPullParser parser = Xml.newPullParser();

        // The name comes from getUserDataFileName, so the current user decides which file is read.
        try (FileInputStream fis = new FileInputStream(path + UserData.getUserDataFileName());
             InputStreamReader isr = new InputStreamReader(fis)) {
            parser.setInput(isr);

            // Returns the type of current event: START_TAG, END_TAG, etc..
            int eventType = parser.getEventType();
            
            String name = "";
            // loop through the xml-file
            while (eventType != XmlPullParser.END_DOCUMENT) {
            	// Only start tags are handled; text, end tags and other events just advance the
            	// parser.
            	if (eventType == XmlPullParser.START_TAG) {
            		name = parser.getName();
            		if (name.equalsIgnoreCase("courseinstanceid")) {
                        // Replaces the constructor's random id. A tag without a value attribute
                        // gives null, because getAttributeValue returns null for a missing
                        // attribute.
                        mCourseInstanceId = parser.getAttributeValue("", "value");
                    } else if (name.equalsIgnoreCase("modulestate")) {
            			String moduleId = parser.getAttributeValue("", "key");
            			ModuleState state = ModuleState.fromString(parser.getAttributeValue("", "state"));
            			
            			// A repeated key overwrites the earlier entry, so the last modulestate tag
            			// for a module wins.
            			moduleStates.put(moduleId, state);
            		} else if (name.equalsIgnoreCase("usernote")) {
    	        		// The note is built from the parser positioned at this tag, and the loop
    	        		// goes on from wherever the note leaves the parser.
    	        		CourseUserNote note = new CourseUserNote(parser, eventType);
    	        		userNotes.add(note);
    	        	} else if (name.equalsIgnoreCase("modules")) {
                        if (courseDoc != null) {
                            // ParseModules consumes events up to the modules end tag, so the loop
                            // resumes after it. With a null courseDoc, the child tags are still
                            // visited here but match none of these names.
                            ParseModules(parser, courseDoc);
                        }
    	        	}
            	}
                // Any exception, such as a missing file, bad XML or a bad number, falls to the
                // catch and ends reading, keeping whatever was read before it.
                eventType = parser.next();
            }
        } catch (Exception e) {
            // a missing or unreadable user data file leaves the defaults
        }
	}

    /**
     * Expects the parser to be on the modules start tag. eventType starts as START_TAG so the
     * first pass reads that tag's name, which matches nothing, and the loop stops at the modules
     * end tag. Parser and number errors reach the caller.
     */
    public void ParseModules(XmlPullParser parser, CourseData courseDoc)
        throws XmlPullParserException, IOException {
        boolean parseFinished = false;
        int eventType = XmlPullParser.START_TAG;
        String name;
        String value;

        CourseModule module = null;

        while (!parseFinished) {
            if (eventType == XmlPullParser.START_TAG) {
                name = parser.getName();
                if (name.equalsIgnoreCase("module")) {
                    value = parser.getAttributeValue("", "key");
                    // An unknown id gives a null module, so its teststart, lastpage and question
                    // tags are skipped.
                    module = courseDoc.GetModuleById(value);
                    if ((module != null) && (module instanceof CourseAssessment)) {
                        // get the teststart value and last page
                        String teststart = parser.getAttributeValue("", "teststart");
                        // Blank values are skipped, and a non-numeric value throws
                        // NumberFormatException.
                        if (Utilities.isNotNullNotEmptyNotWhiteSpace(teststart)) {
                            ((CourseAssessment)module).setTestStart(Long.parseLong(teststart));
                        }
                        String lastPage = parser.getAttributeValue("", "lastpage");
                        if (Utilities.isNotNullNotEmptyNotWhiteSpace(lastPage)) {
                            ((CourseAssessment)module).setLastPage(Integer.parseInt(lastPage));
                        }
                    }
                } else if (name.equalsIgnoreCase("question")) {
                    if ((module != null) && (module instanceof CourseAssessment)) {
                        String id = parser.getAttributeValue("", "key");
                        // Questions are found by their key inside the current assessment; the
                        // questions wrapper tag itself matches nothing and is passed over.
                        CourseAssessmentQuestion question = (CourseAssessmentQuestion)((CourseAssessment)module).getQuestionById(id);
                        String answers = parser.getAttributeValue("", "answers");
                        question.setAnswersFromUserData(answers);
                    }
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                name = parser.getName();
                if (name.equalsIgnoreCase("module")) {
                    // Clearing at the module end tag keeps question tags outside any module from
                    // being applied to the previous one.
                    module = null;
                }
                if (name.equalsIgnoreCase("modules")) {
                    parseFinished = true;
                }
            }
            eventType = parser.next();
        }
    }

    // resets the course data, module states and notes if a user data file exists
    public Boolean resetUserData() {
        // Returns true only when the user data file exists; otherwise nothing is reset and nothing
        // is sent.
        Boolean courseReset = false;

        String path = Globals.getCurrentCourseInfo().getFileURL() + UserData.getUserDataFileName();
        File file = new File(path);
        if (file.exists()) {
            courseReset = true;
            // get rid of all module data
            Globals.getCurrentCourseDocument().getCourseData().reset();

            // get rid of all states and notes
            moduleStates.clear();
            userNotes.clear();

            // reset the user action records of this course
            UserActionDataAccess userActionDataAccess = new UserActionDataAccess(App.getContext().getContentResolver());
            // Records are flagged for syncing only when the course is syncable and the user is
            // registered.
            userActionDataAccess.resetUserActions(Globals.getCurrentCourseDocument().getCourseData().courseLicense.mBidString,
                                                  Globals.getCurrentCourseDocument().getCourseData().courseLicense.mCidString,
                                                  Globals.getCurrentCourseDocument().getCourseData().isSyncable() &&
                                                          !App.getCurrentUser().isUnregistered());

            // Written after clearing, so the file keeps the instance id while states and notes are
            // empty, and later progress is reported under the same id.
            SaveToFile();

            if (Globals.getCurrentCourseDocument().getCourseData().getSendProgress()) {
                if (App.getCurrentUser().mUserType == Webrequest.UserType.Enterprise) {
                    // Same progress report as after a state change, but with true as the last
                    // argument.
                    App.getCourseProgressStack().addProgress(App.getCurrentUser().mUserName,
                            Globals.getCurrentCourseDocument().getCourseData().getIdForProgress(mCourseInstanceId),
                            Globals.getCurrentCourseDocument().getCourseData().courseLicense.mCidString,
                            Globals.getCurrentCourseDocument().GetCourseProgress(), true);
                }
            }
        }

        return courseReset;
    }

	// UserNotes...
	public CourseUserNote GetNewUserNote(CourseModule module, String subId) {
		// The note gets the module id, "unknown" and the sub id, and is added to the list but not
		// saved until SaveToFile runs.
		CourseUserNote note = new CourseUserNote(module.getModuleId(), "unknown", subId);
		
		userNotes.add(note);
		
		return note;
	}
	
	public void RemoveUserNote(CourseUserNote note) {
		// List.remove drops only the first equal element, and the file is not rewritten.
		userNotes.remove(note);
	}
	
	public List<CourseUserNote> GetUserNotesFromModule(String moduleId) {
		List<CourseUserNote> notes = new ArrayList<CourseUserNote>();
		
		// Module ids match ignoring case. A new list is returned, so adding to or removing from it
		// leaves userNotes unchanged, though the notes in it are shared.
		for (int c = 0; c < userNotes.size(); c++) {
			if (userNotes.get(c).getModuleId().equalsIgnoreCase(moduleId)) {
				notes.add(userNotes.get(c));
			}
		}
		return notes;
	}
	
	public List<CourseUserNote> GetUserNotesFromModuleSubId(String moduleId, String subId) {
		List<CourseUserNote> notes = new ArrayList<CourseUserNote>();
		
		for (int c = 0; c < userNotes.size(); c++) {
			// Both module id and sub id must match, each ignoring case.
			if (userNotes.get(c).getModuleId().equalsIgnoreCase(moduleId) &&
				userNotes.get(c).getSubId().equalsIgnoreCase(subId)) {
				notes.add(userNotes.get(c));
			}
		}
		
		return notes;
	}
	
	public void SortUserNotes() {
		// sort by moduleId + page
		Collections.sort(userNotes, new Comparator<CourseUserNote>() {
			@Override
			public int compare(CourseUserNote object1, CourseUserNote object2) {
				// Sub ids are compared as text, so within one module "10" sorts before "2".
				int retValue = object1.getModuleId().compareToIgnoreCase(object2.getModuleId());
				if (retValue == 0) {
					retValue = object1.getSubId().compareToIgnoreCase(object2.getSubId());
				}
				return retValue;
			}
		});
		
	}
	
	public static void GetUserEmailText(Context context, StringBuilder sb, CourseUserNote note) {
		// Both formats follow the device's locale and 12 or 24 hour setting through Android's
		// DateFormat.
		DateFormat df = android.text.format.DateFormat.getDateFormat(context);
		DateFormat tf = android.text.format.DateFormat.getTimeFormat(context);
		
		// module name
		sb.append(context.getResources().getString(R.string.module));
		sb.append(" \"");
		// The module is looked up in the current course, so the note must belong to it.
		CourseModule module = Globals.getCurrentCourseDocument().getCourseData().GetModuleById(note.getModuleId());
		sb.append(module.getButtonCaption());
		sb.append(" \"");
	
		// sub page
		sb.append(String.format(", %s %s", context.getResources().getString(R.string.side), note.getSubId()));
		
		sb.append(", ");

		// date
		sb.append(context.getResources().getString(R.string.created_at));
		sb.append(" ");
		sb.append(df.format(note.getCreatedAt()));
		
		sb.append(", ");
		// time
		sb.append(tf.format(note.getCreatedAt()));
		// Line breaks use the line.separator system property, as do the separators below.
		sb.append(System.getProperty("line.separator"));
		// separator
		sb.append("-----------------------------------------------------------");
		sb.append(System.getProperty("line.separator"));
		// content
		sb.append(note.getContent());
		sb.append(System.getProperty("line.separator"));
	}
	
	/** Generates a plain text string containing all the user notes to be included in the eMail */
	public String GetUserNotesEmailText(Context context) {
		StringBuilder sb = new StringBuilder();
		for (int c = 0; c < userNotes.size(); c++) {
			CourseUserNote note = userNotes.get(c);
			// Each note's text is followed by one more line break, which leaves a blank line
			// between notes.
			GetUserEmailText(context, sb, note);
			sb.append(System.getProperty("line.separator"));
		}
		return sb.toString();
	}

    // writes the started assessments with their test start, last page and given answers
    protected static void serializeModules(XmlSerializer serializer, CourseData courseData) throws IllegalArgumentException, IllegalStateException, IOException {
        // Only assessments with a positive test start get a module tag. Inside the questions
        // wrapper, only questions with non-blank answers are written, which matches what
        // ParseModules reads back.
        serializer.startTag(null, "modules");
        for(CourseModule module : courseData.modules) {
            if (module instanceof CourseAssessment) {
                CourseAssessment assessmnent = (CourseAssessment)module;
                long testStart = assessmnent.getTestStart();
                if (testStart > 0) {
                    serializer.startTag(null, "module");
                    serializer.attribute(null, "key",
                            module.getModuleId());
                    serializer.attribute(null, "teststart", String.valueOf(assessmnent.getTestStart()));
                    serializer.attribute(null, "lastpage", String.valueOf(assessmnent.getLastPage()));
                    serializer.startTag(null, "questions");
                    for (CourseTestQuestion iQuestion : assessmnent.Questions) {
                        CourseAssessmentQuestion question = (CourseAssessmentQuestion)iQuestion;
                        String answers = question.getAnswers();
                        if (Utilities.isNotNullNotEmptyNotWhiteSpace(answers)) {
                            serializer.startTag(null, "question");
                            serializer.attribute(null, "key",
                                    question.getQuestionId());
                            serializer.attribute(null, "answers", answers);
                            serializer.endTag(null, "question");
                        }
                    }
                    serializer.endTag(null, "questions");
                    serializer.endTag(null, "module");
                }
            }
        }
        serializer.endTag(null, "modules");
    }

    public void SaveToFile() {
        SaveToFile(Globals.getCurrentCourseInfo().getFileURL());
    }
	
	public void SaveToFile(String path) {
		// first, SAVE new file (userdata.xml.new), second DELETE old file (userdata.xml), third RENAME new file (userdata.xml.new).

        // create file and get output stream
        File newUserDataFile = new File(path + (UserData.getUserDataFileName() + ".new"));
        try {
            // createNewFile returns false when the file already exists, and the stream below
            // overwrites that leftover file anyway.
            newUserDataFile.createNewFile();
        } catch (IOException e) {
            Log.e("IOException", "exception in createNewFile() method");
        }

        FileOutputStream fileos = null;
        try {
            fileos = new FileOutputStream(newUserDataFile);
        } catch (FileNotFoundException e) {
            Log.e("FileNotFoundException", "can't create FileOutputStream");
        }

        XmlSerializer serializer = Xml.newSerializer();
        try {
            // The document is written as UTF-8 with standalone set to true.
            serializer.setOutput(fileos, "UTF-8");
            serializer.startDocument(null, true);
            serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

            serializer.startTag(null, "userdata");

            // add course instance id tag
            serializer.startTag(null, "courseinstanceid");
            serializer.attribute(null, "value", mCourseInstanceId);
            serializer.endTag(null, "courseinstanceid");

            // add module state tags
            serializer.startTag(null, "modulestates");

            // Hashtable keys come in no fixed order, so the order of modulestate tags can change
            // between saves; ReadFromFile does not depend on it.
            Collection<String> keysStates = moduleStates.keySet();

            for (String moduleId : keysStates) {
                serializer.startTag(null, "modulestate");
                serializer.attribute(null, "key",
                        moduleId);
                serializer.attribute(null, "state",
                        ModuleState.ToString(moduleStates
                                                    .get(moduleId))
                );
                serializer.endTag(null, "modulestate");
            }

            serializer.endTag(null, "modulestates");

            // add module tags
            serializeModules(serializer, Globals.getCurrentCourseDocument().getCourseData());

            // add usernotes tag
            serializer.startTag(null, "usernotes");

            for (int c = 0; c < userNotes.size(); c++) {
                CourseUserNote note = userNotes.get(c);
                note.ToXml(serializer);
            }

            serializer.endTag(null, "usernotes");

            serializer.endTag(null, "userdata");

            serializer.endDocument();
            serializer.flush();

            // The stream is closed before the rename, so the finished content is on disk first.
            fileos.close();

            File compareFile = new File(path + UserData.getUserDataFileName());
            // The old file must be gone before the rename. If it exists and cannot be deleted, the
            // rename is skipped and ReadFromFile keeps reading the old file while the .new file
            // stays.
            if (!compareFile.exists() || compareFile.delete()) {
                newUserDataFile.renameTo(new File(path + UserData.getUserDataFileName()));
            }

        } catch (Exception e) {
            // Any failure while writing ends the save before the rename, so the previous user data
            // file is left as it was.
            Log.e("Exception", "error occurred while creating xml file");
        }

	}
	
}
