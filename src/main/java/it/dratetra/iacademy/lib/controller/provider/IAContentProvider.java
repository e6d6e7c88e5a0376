/*
 * Serves the app's tables through Android's content provider API, backed by an SQLCipher database
 * that IASQLiteOpenHelper opens with the password from Globals. URI_MATCHER turns a table path, or
 * a table path plus a numeric id, into an int code. query, insert, update and delete each switch
 * on that code to pick the table and, for id URIs, limit the statement to that _id row. query also
 * reads control words embedded in the selection string, and the write methods call notifyChange so
 * cursors registered by query on the same URI can refresh. onCreate must run first, since it loads
 * the native libraries and creates the helper in _db.
 */
package it.dratetra.iacademy.lib.controller.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.database.IASQLiteOpenHelper;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteQueryBuilder;

public class IAContentProvider extends ContentProvider {

	// Query methods
	public static final String COUNT = "count(*) as " + IAContentProvider.COLUMN_NAME_COUNT;	
	/**
	 * These are markers query looks for inside the selection argument. A leading DISTINCT switches
	 * the builder to distinct, and any selection containing JOIN is executed as a complete raw SQL
	 * statement.
	 */
	public static final String DISTINCT = "distinct ";
	public static final String JOIN = "join ";
	public static final String MAX = "max";
	public static final String MAX_COLUMN = MAX + "_%s";
	/**
	 * It holds two %s slots, so the column is passed twice: String.format(MAX_STATEMENT, "Score",
	 * "Score") gives "max(Score) as max_Score", whose alias equals String.format(MAX_COLUMN,
	 * "Score").
	 */
	public static final String MAX_STATEMENT = MAX + "(%s) as " + MAX_COLUMN;
	public static final String SUM = "sum";
	public static final String SUM_COLUMN = SUM + "_%s";
	/**
	 * Same pattern as MAX_STATEMENT with sum, e.g. column Points passed twice gives "sum(Points)
	 * as sum_Points".
	 */
	public static final String SUM_STATEMENT = SUM + "(%s) as " + SUM_COLUMN;
	
	// Statement keywords
	public static final String GROUP_BY = " group by ";
	
	// Statement columns
	public static final String COLUMN_NAME_COUNT = "Count";
	
	// Content provider definitions
	private static final String AUTHORITY = "it.dratetra.iacademy.provider";

	
	// Preferences used in the application
	private static final int PREFERENCES = 20;							// All user preferences
	/**
	 * Codes pair up per table: the code ending in 0 addresses the whole table, and the code one
	 * higher addresses a single row by _id.
	 */
	private static final int PREFERENCES_ID = 21;						// a single preference
	
	// Messages of the user
	private static final int USER_MESSAGES = 10;						// All user messages
	private static final int USER_MESSAGES_ID = 11;						// a single user message
	
	// FlashCard of the user
	private static final int USER_FLASH_CARDS = 30;						// All user flashcards
	private static final int USER_FLASH_CARDS_ID = 31;					// a single user's flashcard
	
	private static final int ACHIVEMENTS = 40;							// All achievements
	private static final int ACHIVEMENTS_ID = 41;						// a single achievement
	
	private static final int TASKS = 50;								// All tasks
	private static final int TASKS_ID = 51;								// a single task
	/**
	 * Code for a joined read view; only query handles it, while insert, update, delete and getType
	 * reach their default branch and throw.
	 */
	private static final int TASKS_USER_ACTION_JOINED = 52;			// Tasks user action joined 
	
	private static final int USER_ACHIEVEMENTS = 60;					// All user achievements
	private static final int USER_ACHIEVEMENTS_ID = 61;					// a single user achievement	
	private static final int USER_ACHIEVEMENTS_JOINED_TAKS_USER_ACTIONS = 61;
	
	private static final int USER_ACTIONS = 70;							// All user actions
	private static final int USER_ACTIONS_ID = 71;						// a single user action
	
	private static final int COURSES = 80;								// All Course
	private static final int COURSES_ID = 81;							// A single Course
	/**
	 * Joined read view of courses with their sync infos, handled only by query.
	 */
	private static final int COURSES_SYNC_INFO_JOINED = 82;
	
	private static final int SYNC_INFOS = 90;							// All Sync info
	private static final int SYNC_INFOS_ID = 91;						// A single Sync info
	
	// Content URI of a table
	public static final Uri getContentUri(String tableName) { 
		return Uri.parse("content://" + AUTHORITY + "/" + tableName );
	}
	
	// Content URI of a single row of a table
	public static final Uri getContentUriWithId(String tableName, long id) {
		return Uri.withAppendedPath(Uri.parse("content://" + AUTHORITY + "/" + tableName )
							, "" + id
				);
	}
	
	/**
	 * URIs that fit no registered pattern match as NO_MATCH, which falls to the default branch of
	 * every switch below and raises IllegalArgumentException.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static{		
		// USER MESSAGES
		URI_MATCHER.addURI( AUTHORITY, "t_user_message", USER_MESSAGES );
		// The # wildcard accepts only a numeric segment, so a non-numeric id fails to match and is
		// rejected by the default branches.
		URI_MATCHER.addURI( AUTHORITY, "t_user_message/#", USER_MESSAGES_ID );	
		
		// PREFERENCES
		URI_MATCHER.addURI( AUTHORITY, "t_preferences", PREFERENCES );
		URI_MATCHER.addURI( AUTHORITY, "t_preferences/#", PREFERENCES_ID );
		
		// FLASHCARDS
		URI_MATCHER.addURI( AUTHORITY, "t_user_flash_cards", USER_FLASH_CARDS );
		URI_MATCHER.addURI( AUTHORITY, "t_user_flash_cards/#", USER_FLASH_CARDS_ID );
		
		// ACHIEVEMENTS
		URI_MATCHER.addURI( AUTHORITY, "t_achievements", ACHIVEMENTS );
		URI_MATCHER.addURI( AUTHORITY, "t_achievements/#",
				ACHIVEMENTS_ID
			);
		
		// TASKS
		URI_MATCHER.addURI( AUTHORITY, "t_tasks", TASKS );
		URI_MATCHER.addURI( AUTHORITY, "t_tasks/#", TASKS_ID );	
		URI_MATCHER.addURI( AUTHORITY, "t_tasks_user_action_joined", TASKS_USER_ACTION_JOINED );
		
		// USER ACHIEVEMENTS
		URI_MATCHER.addURI( AUTHORITY, "t_user_achievements", USER_ACHIEVEMENTS );
		URI_MATCHER.addURI( AUTHORITY, 
				"t_user_achievements/#", 
				USER_ACHIEVEMENTS_ID
				);
		
		// USER ACTIONS
		URI_MATCHER.addURI( AUTHORITY, "t_user_actions", USER_ACTIONS );
		URI_MATCHER.addURI( AUTHORITY, "t_user_actions/#",
				USER_ACTIONS_ID
			);
		
		// COURSES
		URI_MATCHER.addURI( AUTHORITY, "t_courses", COURSES );
		URI_MATCHER.addURI( AUTHORITY, "t_courses/#",
				COURSES_ID
			);	
		URI_MATCHER.addURI(AUTHORITY, "t_courses_sync_table_joined", COURSES_SYNC_INFO_JOINED);
		
		// SYNC Infos
		URI_MATCHER.addURI( AUTHORITY, "t_syncinfos", SYNC_INFOS );
		URI_MATCHER.addURI( AUTHORITY, "t_syncinfos/#",
				SYNC_INFOS_ID
			);	
	}
	
	/**
	 * Created once in onCreate and shared by all operations. Each call asks it for a readable or
	 * writable database, passing the current password from Globals every time.
	 */
	private SQLiteOpenHelper _db;
	
	@Override
	public boolean onCreate() {
		// SQLCipher's native libraries have to be loaded before the helper opens any database, so
		// this call comes first.
		SQLiteDatabase.loadLibs(getContext());
		
		_db = new IASQLiteOpenHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// Using SQLiteQueryBuilder instead of query() method
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		SQLiteDatabase database = _db.getReadableDatabase(
									Globals.get_dbPassword()
								);
		
		// Stays null unless the selection carries a group by clause; in that case the builder
		// groups by the extracted text.
		String groupBy = null;

		// Replacing the distinct and group by a simple query won't get them
		if (selection != null){
			// Only a selection that begins with the marker enables distinct, but replace strips
			// every occurrence of it, e.g. "distinct Name=?" becomes "Name=?" with distinct set.
			if (selection.startsWith(IAContentProvider.DISTINCT)){
				selection = selection.replace(IAContentProvider.DISTINCT, "");
				queryBuilder.setDistinct(true);
			}
			// Everything from the marker to the end becomes the group by clause, so it must come
			// last. "Type=? group by CourseIdentifier" leaves selection "Type=?" and groupBy
			// "CourseIdentifier". The match is case-sensitive and needs the surrounding spaces.
			if ( selection.contains(IAContentProvider.GROUP_BY) ){
				String subGroupBy = selection.substring(
										selection.indexOf(
											IAContentProvider.GROUP_BY
										)
									);
				selection = selection.replace(subGroupBy, "");
				groupBy = subGroupBy.replace(IAContentProvider.GROUP_BY, "");
			}
			// A selection containing join is run as a whole SQL statement with selectionArgs. Any
			// distinct prefix and group by tail were already cut from it above. The URI serves
			// only as the notification target, and projection, sortOrder, the distinct flag and
			// groupBy are not applied on this path.
			if (selection.contains(IAContentProvider.JOIN)) {
				Cursor cur = database.rawQuery(selection, selectionArgs);
				cur.setNotificationUri(getContext().getContentResolver(), uri);
				return cur;
			}
		}	
		
		int uriType = URI_MATCHER.match(uri);
		switch(uriType) {
		
		// User Messages management
		case USER_MESSAGES:
			queryBuilder.setTables("t_user_message");
			break;
		case USER_MESSAGES_ID:
			queryBuilder.setTables("t_user_message");
			// The id is the second path segment, e.g. 7 in t_user_message/7. appendWhere puts it
			// in the WHERE clause, and the builder ANDs it with any caller selection.
			queryBuilder.appendWhere( "_id=" 
									+ uri.getPathSegments().get(1));
			break;
			
		// Preferences management
		case PREFERENCES:
			queryBuilder.setTables("t_preferences");
			break;
		case PREFERENCES_ID:
			queryBuilder.setTables("t_preferences");
			queryBuilder.appendWhere( "_id="
					+ uri.getPathSegments().get(1));
			break;
			
		// FlashCard management
		case USER_FLASH_CARDS:
			queryBuilder.setTables("t_user_flash_cards");
			break;
		case USER_FLASH_CARDS_ID:
			queryBuilder.setTables("t_user_flash_cards");
			queryBuilder.appendWhere( "_id="
					+ uri.getPathSegments().get(1));
			break;
		
		// Achievement management
		case ACHIVEMENTS:
			queryBuilder.setTables("t_achievements");
			break;
		case ACHIVEMENTS_ID:
			queryBuilder.setTables("t_achievements");
			queryBuilder.appendWhere( "_id="
					+ uri.getPathSegments().get(1));
			break;
		
		// Task management
		case TASKS:
			queryBuilder.setTables("t_tasks");	
			break;
		case TASKS_ID:
			queryBuilder.setTables("t_tasks");
			queryBuilder.appendWhere( "_id="
					+ uri.getPathSegments().get(1));
			break;
		case TASKS_USER_ACTION_JOINED:
			// A left join keeps every task row even without a matching action. An action matches
			// when it has the same course identifier and reference id and an ActionType of 0 or 1.
			// Columns present in both tables must be table-qualified in projection and selection
			// to avoid an ambiguous column name.
			queryBuilder.setTables(
					"t_tasks LEFT JOIN t_user_actions ON t_tasks.CourseIdentifier = t_user_actions.CourseIdentifier and ActionType in (0,1) and (t_tasks.ReferenceId = t_user_actions.ReferenceId )"
				);
			break;
		
		// User achievements management
		case USER_ACHIEVEMENTS:
			queryBuilder.setTables("t_user_achievements");
			break;
		case USER_ACHIEVEMENTS_ID:
			queryBuilder.setTables("t_user_achievements");
			queryBuilder.appendWhere( "_id="
					+ uri.getPathSegments().get(1));
			break;
		
		// User Action managemnt
		case USER_ACTIONS:
			queryBuilder.setTables("t_user_actions");
			break;
		case USER_ACTIONS_ID:
			queryBuilder.setTables("t_user_actions");
			queryBuilder.appendWhere( "_id="
					+ uri.getPathSegments().get(1));
			break;
			
		// COURSES management		
		case COURSES:
			queryBuilder.setTables("t_courses");
			break;
		case COURSES_ID:
			queryBuilder.setTables("t_courses");
			queryBuilder.appendWhere( "_id="
					+ uri.getPathSegments().get(1));
			break;
		case COURSES_SYNC_INFO_JOINED:
			// A left join keeps each course even when no sync info shares its BuildIdentifier;
			// shared column names again need a table prefix.
			queryBuilder.setTables(
					"t_courses LEFT JOIN t_syncinfos ON t_courses.BuildIdentifier = t_syncinfos.BuildIdentifier"
				);	

			break;
			
		// SYNC INFOS
		case SYNC_INFOS:
			queryBuilder.setTables("t_syncinfos");
			break;
		case SYNC_INFOS_ID:
			queryBuilder.setTables("t_syncinfos");
			queryBuilder.appendWhere( "_id=" 
					+ uri.getPathSegments().get(1));
			break;
	
		default:
			// Reached only for URIs that URI_MATCHER does not recognise.
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Having is always null here; groupBy is the text cut from the selection, or null.
		Cursor cursor = queryBuilder.query(
				database, projection, selection, selectionArgs, 
				groupBy, null, sortOrder
			);
		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(
				getContext().getContentResolver(), uri
			);
		
		// The cursor carries the request URI as its notification URI, so notifyChange from insert,
		// update or delete on that URI marks it for refresh.
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
	    // Only the codes listed return a type. The joined codes and the table-wide achievement,
	    // task, user achievement, user action, course and sync info codes fall to default and
	    // throw.
	    switch (URI_MATCHER.match(uri)) {
			case USER_MESSAGES:
				return ContentResolver.CURSOR_DIR_BASE_TYPE 
							+ "/vnd.it.dratetra.iacademy.user.messages";
			case USER_MESSAGES_ID:
				return ContentResolver.CURSOR_DIR_BASE_TYPE 
							+ "/vnd.it.dratetra.iacademy.user.message";
			case PREFERENCES:
				return ContentResolver.CURSOR_DIR_BASE_TYPE 
							+ "/vnd.it.dratetra.iacademy.user.preferences";
			case PREFERENCES_ID:
				return ContentResolver.CURSOR_DIR_BASE_TYPE 
						+ "/vnd.it.dratetra.iacademy.user.preference";
			case USER_FLASH_CARDS:
				return ContentResolver.CURSOR_DIR_BASE_TYPE 
						+ "/vnd.it.dratetra.iacademy.user.flashcards";
			case USER_FLASH_CARDS_ID:
				return ContentResolver.CURSOR_DIR_BASE_TYPE 
						+ "/vnd.it.dratetra.iacademy.user.flashcard";
			case ACHIVEMENTS_ID:
				return ContentResolver.CURSOR_DIR_BASE_TYPE 
						+ "/vnd.it.dratetra.iacademy.achievement";
			case TASKS_ID:
				return ContentResolver.CURSOR_DIR_BASE_TYPE 
						+ "/vnd.it.dratetra.iacademy.task";
			case USER_ACHIEVEMENTS_ID:
				return ContentResolver.CURSOR_DIR_BASE_TYPE 
						+ "/vnd.it.dratetra.iacademy.user.achievement";
			case USER_ACTIONS_ID:
				return ContentResolver.CURSOR_DIR_BASE_TYPE 
						+ "/vnd.it.dratetra.iacademy.user.action";
			case COURSES_ID:
				return ContentResolver.CURSOR_DIR_BASE_TYPE 
						+ "/vnd.it.dratetra.iacademy.courses";
			case SYNC_INFOS_ID:
				return ContentResolver.CURSOR_DIR_BASE_TYPE 
						+ "/vnd.it.dratetra.iacademy.syncinfos";
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
	    }
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
	    // A null ContentValues is rejected before the URI is matched, so even an unknown URI
	    // reports this error first.
	    if (values == null) {
	        throw new IllegalArgumentException(
	        			"Insertion of null objects is not allowed"
	        		);
	    }
	    String tableToInsert; 
	    
	    int uriType = URI_MATCHER.match(uri);
	    // Inserts accept only the table-wide codes; an id URI or a joined URI reaches default and
	    // throws.
	    switch (uriType) {
	    
	    // Insert into UserMessage table
		case USER_MESSAGES:
			tableToInsert = "t_user_message";
			break;
			
		// Insert into Preferences table
		case PREFERENCES:
			tableToInsert = "t_preferences";
			break;
			
		// Insert into FlashCard table
		case USER_FLASH_CARDS:
			tableToInsert = "t_user_flash_cards";
			break;
			
		// Insert into Achievement table
		case ACHIVEMENTS:
			tableToInsert = "t_achievements";
			break;
			
		// Insert into Task table
		case TASKS:
			tableToInsert = "t_tasks";
			break;
			
		// Insert into User Achievement table
		case USER_ACHIEVEMENTS:
			tableToInsert = "t_user_achievements";
			break;
			
		// Insert into User Action table
		case USER_ACTIONS:
			tableToInsert = "t_user_actions";
			break;
			
		// Insert into Courses table
		case COURSES:
			tableToInsert = "t_courses";
			break;
			
		// Insert into Sync infos table
		case SYNC_INFOS:
			tableToInsert = "t_syncinfos";
			break;
			
	    default:
	    	throw new IllegalArgumentException("Unknown URI: " + uri);
	    }
	    
	    // Shared tail for every table: it performs the insert, notifies observers and builds the
	    // returned row URI.
	    return insertIntoDB(tableToInsert, uri, values);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
	    int rowsAffected = 0;
	    // Opened with the same password source as query. The switch only sets tableName and
	    // selection, and the actual delete runs once after it.
	    SQLiteDatabase database = _db.getWritableDatabase(
	    							Globals.get_dbPassword()
	    						);
	    String tableName;
	    
	    switch (URI_MATCHER.match(uri)) {
		
		// User Messages
		case USER_MESSAGES:
			tableName = "t_user_message";
			break;
		case USER_MESSAGES_ID:
			tableName = "t_user_message";
			// The id comes from the last path segment and is ANDed in front of any caller
			// selection, e.g. t_user_message/7 with "Read=1" deletes where "_id=7 and Read=1".
			String userMessageIdToDelete = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				selection = "_id=" + userMessageIdToDelete;
			else
				selection = "_id=" + userMessageIdToDelete
						  + " and " + selection;
			break;
			
		// Preferences
		case PREFERENCES:
			tableName = "t_preferences";
			break;
		case PREFERENCES_ID:
			tableName = "t_preferences";
			String preferenceIdToDelete = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				selection = "_id=" + preferenceIdToDelete;
			else
				selection = "_id=" + preferenceIdToDelete
						  + " and " + selection;
			break;
			
		// FlashCards
		case USER_FLASH_CARDS:
			tableName = "t_user_flash_cards";
			break;
		case USER_FLASH_CARDS_ID:
			tableName = "t_user_flash_cards";
			String flashCardIdToDelete = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				selection = "_id=" + flashCardIdToDelete;
			else
				selection = "_id=" + flashCardIdToDelete
						  + " and " + selection;
			break;
			
		// Achievements
		case ACHIVEMENTS:
			tableName = "t_achievements";
			break;
			
		case ACHIVEMENTS_ID:
			tableName = "t_achievements";
			String achievementIdToDelete = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				selection = "_id=" + achievementIdToDelete;
			else
				selection = "_id=" + achievementIdToDelete
						  + " and " + selection;
			break;
			
		case TASKS:
			tableName = "t_tasks";
			break;
		case TASKS_ID:
			tableName = "t_tasks";
			String taskIdToDelete = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				selection = "_id=" + taskIdToDelete;
			else
				selection = "_id=" + taskIdToDelete
						  + " and " + selection;
			break;
		// User Achievements
		case USER_ACHIEVEMENTS:
			tableName = "t_user_achievements";
			break;
		case USER_ACHIEVEMENTS_ID:
			tableName = "t_user_achievements";
			String userAchevementIdToDelete = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				selection = "_id=" + userAchevementIdToDelete;
			else
				selection = "_id=" + userAchevementIdToDelete
						  + " and " + selection;
			break;
		
		// User Acitons
		case USER_ACTIONS:
			tableName = "t_user_actions";
			break;
		case USER_ACTIONS_ID:
			// Same id handling as the other id cases; here the table name is assigned after the
			// selection is built.
			String userActionIdToDelete = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				selection = "_id=" + userActionIdToDelete;
			else
				selection = "_id=" + userActionIdToDelete
						  + " and " + selection;
			tableName = "t_user_actions";
			break;

		// COURSES management		
		case COURSES:
			tableName = "t_courses";
			break;
		case COURSES_ID:
			String courseIdToDelete = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				selection = "_id=" + courseIdToDelete;
			else
				selection = "_id=" + courseIdToDelete
						  + " and " + selection;
			tableName = "t_courses";
			break;
	    
		// SYNC Infos
		case SYNC_INFOS:
			tableName = "t_syncinfos";
			break;
		case SYNC_INFOS_ID:
			String syncInfoIdToUpdate = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection))
				selection = "_id=" + syncInfoIdToUpdate;
			else 
				selection = "_id=" + syncInfoIdToUpdate 
						  + " and " + selection;
			tableName = "t_syncinfos";
			break;
			
	    default:
	    	throw new IllegalArgumentException("Unknown URI: " + uri);
	    }
	    
	    // For a table-wide URI the caller's selection is passed through unchanged, so a null
	    // selection removes every row of that table.
	    rowsAffected = database.delete(tableName, selection, selectionArgs);
	    
	    // make sure that potential listeners are getting notified
	    getContext().getContentResolver().notifyChange(uri, null);
	    
	    // notifyChange ran above even when no row was deleted, so observers of uri are told of a
	    // change either way.
	    return rowsAffected;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {		
		int rowsAffected = 0;
	    // Same pattern as delete: the switch fixes tableName and selection, then a single update
	    // runs with values.
	    SQLiteDatabase database = _db.getWritableDatabase(
	    								Globals.get_dbPassword()
	    							);	    
	    String tableName;
	    switch (URI_MATCHER.match(uri)) {	    
	    
	    // User Messages
		case USER_MESSAGES:
			tableName = "t_user_message";
			break;	    
	    case USER_MESSAGES_ID:
			// For example, t_user_message/3 with selection "Read=0" updates only rows matching
			// "_id=3 and Read=0"; with an empty selection it matches just _id=3.
			String userMessageId = uri.getLastPathSegment();
			
			if(!TextUtils.isEmpty(selection))
				selection = "_id=" + userMessageId + " and " + selection;
			else
				selection = "_id=" + userMessageId;
			
			tableName = "t_user_message";	    	
	    	break;
		
		// Preferences
		case PREFERENCES:
			tableName = "t_preferences";
			break;
	    case PREFERENCES_ID:
			String preferenceId = uri.getLastPathSegment();
			
			if(!TextUtils.isEmpty(selection))
				selection = "_id=" + preferenceId + " and " + selection;
			else
				selection = "_id=" + preferenceId;
			
			tableName = "t_preferences";	    	
	    	break;
		
		// FlashCards
		case USER_FLASH_CARDS:
			tableName = "t_user_flash_cards";
			break;
	    case USER_FLASH_CARDS_ID:
			String flashcardId = uri.getLastPathSegment();
			
			if(!TextUtils.isEmpty(selection))
				selection = "_id=" + flashcardId + " and " + selection;
			else
				selection = "_id=" + flashcardId;
			
			tableName = "t_user_flash_cards";	    	
	    	break;
			
		// Achievements
		case ACHIVEMENTS:
			tableName = "t_achievements";
			break;
	    case ACHIVEMENTS_ID:
			String achievementId = uri.getLastPathSegment();
			
			if(!TextUtils.isEmpty(selection))
				selection = "_id=" + achievementId + " and " + selection;
			else
				selection = "_id=" + achievementId;
			
			tableName = "t_achievements";	
	    	break;
			
		// Task
		case TASKS:
			tableName = "t_tasks";
			break;
	    case TASKS_ID:
			String taskId = uri.getLastPathSegment();
			
			if(!TextUtils.isEmpty(selection))
				selection = "_id=" + taskId + " and " + selection;
			else
				selection = "_id=" + taskId;
			
			tableName = "t_tasks";	
	    	break;
	    // User Achievements
		case USER_ACHIEVEMENTS:
			tableName = "t_user_achievements";
			break;
		case USER_ACHIEVEMENTS_ID:
			String userAchievementId = uri.getLastPathSegment();
			
			if(!TextUtils.isEmpty(selection))
				selection = "_id=" + userAchievementId + " and " + selection;
			else
				selection = "_id=" + userAchievementId;
			
			tableName = "t_user_achievements";	
			break;	    
	    
	    // User Acitons
		case USER_ACTIONS:
			tableName = "t_user_actions";
			break;
		case USER_ACTIONS_ID:
			String userActionId = uri.getLastPathSegment();
			
			if(!TextUtils.isEmpty(selection))
				selection = "_id=" + userActionId + " and " + selection;
			else
				selection = "_id=" + userActionId;
			
			tableName = "t_user_actions";
			break;
		
		// COURSES management		
		case COURSES:
			tableName = "t_courses";
			break;
		case COURSES_ID:
			String courseId = uri.getLastPathSegment();
			
			if(!TextUtils.isEmpty(selection))
				selection = "_id=" + courseId + " and " + selection;
			else
				selection = "_id=" + courseId;
			
			tableName = "t_courses";
			break;
	    
		// SYNC Infos
		case SYNC_INFOS:
			tableName = "t_syncinfos";
			break;
		case SYNC_INFOS_ID:
			String syncInfoIdToUpdate = uri.getLastPathSegment();
			// Both branches set the same table; they differ only in whether the caller's selection
			// is appended after the id filter.
			if (TextUtils.isEmpty(selection)) {
				selection = "_id=" + syncInfoIdToUpdate;
				tableName = "t_syncinfos";
			}
			else {
				selection = "_id=" + syncInfoIdToUpdate + " and " + selection;
				tableName = "t_syncinfos";
			}
			break;
			
	    default:
	        throw new IllegalArgumentException("Unknown URI " + uri);
	    }
	    
	    // Returns the number of rows changed. As in delete, a table-wide URI with a null selection
	    // updates every row, and observers are notified even when the count is zero.
	    rowsAffected = database.update(tableName, values, selection, selectionArgs);
	    // make sure that potential listeners are getting notified
	    getContext().getContentResolver().notifyChange(uri, null);
	    
	    return rowsAffected;
	
	}
	
	private Uri insertIntoDB(String tableName, Uri uri, ContentValues values) {
		SQLiteDatabase database = _db.getWritableDatabase(
										Globals.get_dbPassword()
									);
		long id = database.insert(tableName, null, values);
		if (id > 0) {
	        Uri entryUri = ContentUris.withAppendedId(uri, id);
	        // make sure that potential listeners are getting notified
			getContext().getContentResolver().notifyChange(uri, null);
			return entryUri;
        } 
		throw new SQLException("Insertion failed at " + uri);
	}
}
