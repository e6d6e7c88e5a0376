/*
 * Builds a course's settings, artwork references and module list from a parsed property list,
 * filling in defaults when flags are missing, and then answers lookups over that data. The
 * two-argument constructor has to run first: it fills `modules` in index order, and the module,
 * glossary, literature, assessment and search methods read from that list or from the stored
 * sub-lists. `GetSearchResult` scans the slides of visible unit modules and returns scored hits.
 * `UpdateNotesInfo` rebuilds `noteModules` from the user notes of the globally current course
 * document.
 */
package it.dratetra.iacademy.lib.CourseFileClasses;

import android.util.Log;
import android.widget.Toast;

import it.dratetra.iacademy.lib.App;
import it.dratetra.iacademy.lib.Finder.FinderItem;
import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.Glossary.GlossaryItem;
import it.dratetra.iacademy.lib.Literature.LiteratureItem;
import it.dratetra.iacademy.lib.UserData;
import it.dratetra.iacademy.lib.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class CourseData {

	/**
	 * Filled from the property list by the constructor. `KioskPassword` becomes "" rather than
	 * null when the key is absent.
	 */
	private String version, title, author, caption, logo, mapBackground, titleGraphic, 
			titleImage, cover, KioskPassword;

	private String summary;
	private String releaseDate;
	private String copyright;

	/**
	 * Colour ints as returned by `Utilities.parseColorString` for the plist colour strings.
	 */
	private int backgroundColor;
	private int spotColor1, spotColor2;

	// User case specific properties
	private int lastSearchIndex;
	/**
	 * Setting the phrase through its setter also resets `lastSearchIndex` to 0.
	 */
	private String lastSearchPhrase;

	// General

	public List <CourseModule> 				modules;
	/**
	 * Stays empty after construction. Only `UpdateNotesInfo` fills it.
	 */
	public List <CourseModule> 				noteModules;
	/**
	 * Two levels: keys are upper-case first letters, and each letter section is keyed by term (see
	 * `GetGlossaryItem`).
	 */
	public XMLPropertyListConfiguration 	glossarySections;
	public XMLPropertyListConfiguration 	literature;

	/**
	 * Its `mBidString` replaces the progress id when the course is syncable.
	 */
	public CourseLicense 					courseLicense;

	/**
	 * Boxed, but the constructor always sets both. They default to true when the key is absent.
	 */
	private Boolean 						showModuleCaptions;
	private Boolean 						showProgress;

	private boolean					        sendProgress, sendAssessmentData, kioskMode;

	/**
	 * 0 when the key is missing or not an integer. Values of 2002000 or more allow syncing (see
	 * `isSyncable`).
	 */
	private int                             fileFormatVerison;

	/**
	 * Null when the plist has no "feedbackemail" sub-list.
	 */
	private FeedbackEmail mFeedbackEmail;

	/**
	 * Checks whether the course contains a web content module
	 * @return true if a web content module exists
	 */
	public boolean hasWebContentView(){

		// `modules` is null when the no-argument constructor was used.
		if (modules != null) {
			for (CourseModule module : modules){
				if (module instanceof CourseWebContent) {
					return true;
				}
			}
		}
		return false;
	}

	public CourseData()
	{

	}
	
	/**
	 * Reads every setting in a fixed order. `fileformatversion` must be parsed before the module
	 * loop, because units receive it.
	 */
	public CourseData(XMLPropertyListConfiguration CourseDataPlist, CourseDocument oCourseDocument)
	{
        setVersion(CourseDataPlist.getConfiguration("version"));
        //general
        title = CourseDataPlist.getConfiguration("title");
        author = CourseDataPlist.getConfiguration("author");
        caption = CourseDataPlist.getConfiguration("caption");
		setSummary(CourseDataPlist.getConfiguration("summary"));

		setVersion(CourseDataPlist.getConfiguration("version"));
		setCopyright(CourseDataPlist.getConfiguration("copyright"));
		releaseDate = CourseDataPlist.getConfiguration("releasedate");
		setVersion(CourseDataPlist.getConfiguration("version"));		
		courseLicense = new CourseLicense(CourseDataPlist.getSubList("license"));		
		// `Boolean.parseBoolean` yields true only for "true" in any case, so any other text turns
		// kiosk mode off, the same as a missing key.
		if(CourseDataPlist.getConfiguration("kioskmode") != null)
		{
            setKioskMode(Boolean.parseBoolean((CourseDataPlist.getConfiguration("kioskmode"))));
		}
		else
		{
            setKioskMode(false);
		}
		setKioskPassword(CourseDataPlist.getConfigurationWithDefault("kioskpassword", ""));

		// do we have a valid file format version
		if (CourseDataPlist.getConfiguration("fileformatversion") != null){

			try {
                // A non-numeric value is logged and falls back to 0, which also keeps the course
                // from being syncable.
                setFileFormatVerison(Integer.parseInt(CourseDataPlist.getConfiguration("fileformatversion")));
		    } catch (Exception e) {
                setFileFormatVerison(0);
		        Log.e("iacademy.dratetra.it", "Exception parsing fileFormatVerison", e);
		    }

		}else{
            setFileFormatVerison(0);
		}

		// Missing "showprogress" and "showmodulecaptions" default to true. Missing "sendprogress"
		// and "sendassessmentdata" default to false.
		if(CourseDataPlist.getConfiguration("showprogress") != null)
		{
			setShowProgress(Boolean.parseBoolean(CourseDataPlist.getConfiguration("showprogress")));
		}
		else
		{
			setShowProgress(true);
		}

		if(CourseDataPlist.getConfiguration("sendprogress") != null)
		{
            setSendProgress((Boolean.parseBoolean(CourseDataPlist.getConfiguration("sendprogress"))));
        }else{
            setSendProgress(false);
        }

		if(CourseDataPlist.getConfiguration("sendassessmentdata") != null)
			{
                setSendAssessmentData((Boolean.parseBoolean(CourseDataPlist.getConfiguration("sendassessmentdata"))));
			}else{
                setSendAssessmentData(false);
		}

		if(CourseDataPlist.getConfiguration("showmodulecaptions") != null)
		{
			setShowModuleCaptions(Boolean.parseBoolean(CourseDataPlist.getConfiguration("showmodulecaptions")));
		}
		else
		{
			setShowModuleCaptions(true);
		}

		// Artwork
		setCover(CourseDataPlist.getConfiguration("cover"));
		setLogo(CourseDataPlist.getConfiguration("logo"));
		setTitleGraphic(CourseDataPlist.getConfiguration("titlegraphic"));
		setTitleImage(CourseDataPlist.getConfiguration("titleimage"));
		setMapBackground(CourseDataPlist.getConfiguration("mapbackground"));
		setBackgroundColor(Utilities.parseColorString(CourseDataPlist.getConfiguration("backgroundcolor")));
		setSpotColor1(Utilities.parseColorString(CourseDataPlist.getConfiguration("spotcolor1")));
		setSpotColor2(Utilities.parseColorString(CourseDataPlist.getConfiguration("spotcolor2")));

		// Fresh lists, so `modules` keeps only the entries read below and `noteModules` starts
		// empty.
		modules = new ArrayList<CourseModule>();
		noteModules = new ArrayList<CourseModule>();
				
		XMLPropertyListConfiguration modulesList = CourseDataPlist.getSubList("modules");
		// Modules are read under keys "01", "02" and so on up to "99", stopping at the first
		// missing key. With keys "01", "02" and "04", only two modules load. A type not listed
		// below is skipped without an entry.
		for(int i = 1 ; i < 100 ; ++i)
		{
			String indexName = String.format("%02d", i);
			XMLPropertyListConfiguration currentModuleDict = modulesList.getSubList(indexName); 
			
		    if(currentModuleDict == null)  
		    	break;

			String currentModuleType = currentModuleDict.getConfiguration("type");
			if(currentModuleType.equals("unit"))
			{
				modules.add(new CourseUnit(currentModuleDict, indexName, oCourseDocument, getFileFormatVerison()));
			} else if(currentModuleType.equals("assignmentgame"))
			{
				modules.add(new CourseAssignmentGame(currentModuleDict, indexName, oCourseDocument));
			} else if(currentModuleType.equals("quiz"))
			{
				modules.add(new CourseQuiz(currentModuleDict, indexName, oCourseDocument));
			} else if(currentModuleType.equals("assessment"))
			{
				modules.add(new CourseAssessment(currentModuleDict, indexName, oCourseDocument));
			}else if(currentModuleType.equals("webcontent"))
			{
				modules.add(new CourseWebContent(currentModuleDict, indexName, oCourseDocument));
			}else if(currentModuleType.equals("flashcardstack"))
			{
				// This object is still under construction here: glossary, literature and feedback
				// data are not yet set, and `modules` holds only the entries added so far.
				modules.add(new CourseFlashCards(currentModuleDict, indexName, oCourseDocument, this));
			}
		}


		glossarySections = CourseDataPlist.getSubList("glossary");
		literature = CourseDataPlist.getSubList("literature");
		
		courseLicense = new CourseLicense(CourseDataPlist.getSubList("license"));

		XMLPropertyListConfiguration feedbackEmail = CourseDataPlist.getSubList("feedbackemail");
		// Without this sub-list `mFeedbackEmail` stays null, so `HasValidEmailData` returns false.
		if(feedbackEmail != null){
			mFeedbackEmail = new FeedbackEmail(feedbackEmail);
		}
    }	

	/**
	 * Check if current course has a feedback email with recipients set
	 * @return true if has a valid feedback email
	 */
	public boolean HasValidEmailData(){
		// True only when a feedback email exists and its recipients string is not null, empty or
		// whitespace.
		return mFeedbackEmail != null && Utilities.isNotNullNotEmptyNotWhiteSpace(mFeedbackEmail.getToRecipients());
	}

	public boolean isSyncable(){
		// For example, version 2002000 outside kiosk mode gives true, while 2001999 gives false.
		// Kiosk mode always gives false.
		return ((getFileFormatVerison() >= 2002000 && !isKioskMode()));
	}

	/**
	 * A syncable course reports progress under the license's bid string; otherwise the caller's id
	 * is kept.
	 */
	public String getIdForProgress(String oldId) {
		if (isSyncable()) {
			return courseLicense.mBidString;
		}
		return oldId;
	}

	public boolean fileVersionIsSyncable(){
		return getFileFormatVerison() >= 2002000;
	}

	public CourseWebContent getWebContentModule(){
		// Returns the first web content module in list order, or null if there is none.
		for (CourseModule module : modules){
			if (module instanceof CourseWebContent) {
				return (CourseWebContent) module;
			}
		}
		return null;
	}

	public void reset() {
		// Delegates to each module in list order; this object keeps no per-user state of its own
		// to clear.
		for (CourseModule module : modules) {
			module.reset();
		}
	}

	public void deleteCourseData() {
		for (CourseModule module : modules) {
			module.deleteCourseData();
		}		
	}
	
	/**
	 * The first character, upper-cased, picks the letter section, then the exact term picks the
	 * entry. For example, "apple" looks in section "A" under key "apple". An empty term makes
	 * `substring` throw.
	 */
	public GlossaryItem GetGlossaryItem(String GlossaryTerm)
	{
		if(GlossaryTerm == null)
			return null;
		
		String firstLetter = GlossaryTerm.substring(0, 1).toUpperCase();
		
		XMLPropertyListConfiguration letterSection = glossarySections.getSubList(firstLetter);

		if(letterSection == null)
			return null;

		XMLPropertyListConfiguration termConfiguration = letterSection.getSubList(GlossaryTerm);

		if(termConfiguration == null)
			return null;
		
		return new GlossaryItem(termConfiguration, GlossaryTerm, "");   		
	}
	
	public int GetGlossaryItemCount()
	{
		// Counts top-level keys of the glossary list, which `GetGlossaryItem` treats as letter
		// sections, not individual terms.
		return glossarySections.mPlistHashMap.size();
	}

	public LiteratureItem GetLiteratureItem(String LiteratureId)
	{
		XMLPropertyListConfiguration itemConfiguration = literature.getSubList(LiteratureId);

		if(itemConfiguration == null)
			return null;

		// The base URL comes from the globally current course info, not from the document passed
		// to the constructor.
		return new LiteratureItem(itemConfiguration, LiteratureId, Globals.getCurrentCourseInfo().getFileURL()
		);
	}
	

	public int GetLiteratureItemCount()
	{
		return literature.mPlistHashMap.size();
	}

	public String getRunningAssessmentName() {
		// Gives the running assessment's button caption, or null when no assessment is running.
		CourseAssessment assessment = getRunningAssessment();
		if (assessment != null) {
			return assessment.getButtonCaption();
		}
		return null;
	}

	public CourseAssessment getRunningAssessment(){
		CourseAssessment currentAssessment = null;
		// Returns the first assessment in list order whose `isRunning` is true.
		for(int i = 0 ; i < modules.size() ; ++i)
		{
			if(modules.get(i) instanceof CourseAssessment)
			{
				if(((CourseAssessment) modules.get(i)).isRunning())
				{
					currentAssessment = (CourseAssessment) modules.get(i);
					break;
				}
			}
		}
		return currentAssessment;
	}
	
	public String GetModuleIdByCaption(String ModuleCaption)
	{
		for(int i = 0 ; i < modules.size() ; ++i)
		{
			// Exact, case-sensitive caption match. No match returns "" rather than null.
			if(modules.get(i).getButtonCaption().equals(ModuleCaption))
				return modules.get(i).getModuleId();
		}
		
		return "";
	}

	public CourseModule GetModuleById(String ModuleId)
	{
		for(int i = 0 ; i < modules.size() ; ++i)
		{
			// Accepts either the module id or the identifier; the first module matching either one
			// wins.
			if(modules.get(i).getModuleId().equals(ModuleId) || modules.get(i).getIdentifier().equals(ModuleId))
				return modules.get(i);
		}

		return null;
	}

	public CourseModule GetDirectModulAccess()
	{
		// Direct access applies only to a course made of exactly one module that is web content.
		if(modules.size() == 1)
		{
			if (modules.get(0) instanceof CourseWebContent) {
				return modules.get(0);
			}
		}
		return null;
	}

	public String getWindowTitle()
	{
		// For example, author "Author" with caption "Intro" gives "Author: Intro". An empty or
		// null author gives just "Intro".
		return (StringUtils.isNotEmpty(author) ? author + ": ": "") + caption;		
	}
	
	public String getMapBackground() {
		return mapBackground;
	}
	public void setMapBackground(String mapBackground) {
		this.mapBackground = mapBackground;
	}
	public String getTitleImage() {
		return titleImage;
	}
	public void setTitleImage(String titleImage) {
		this.titleImage = titleImage;
	}
	public String getTitleGraphic() {
		return titleGraphic;
	}
	public void setTitleGraphic(String titleGraphic) {
		this.titleGraphic = titleGraphic;
	}
	public String getSummary() {
		return summary;
	}
	public void setSummary(String summary) {
		this.summary = summary;
	}


	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public int getSpotColor1() {
		return spotColor1;
	}

	public void setSpotColor1(int spotColor1) {
		this.spotColor1 = spotColor1;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}
	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	public int getSpotColor2() {
		return spotColor2;
	}

	public void setSpotColor2(int spotColor2) {
		this.spotColor2 = spotColor2;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Boolean getShowModuleCaptions() {
		return showModuleCaptions;
	}

	public void setShowModuleCaptions(Boolean showModuleCaptions) {
		this.showModuleCaptions = showModuleCaptions;
	}

	/**
	 * Reflects the last `UpdateNotesInfo` call; it is 0 before the first call.
	 */
	public int getNoteModulesCount() {
		return noteModules.size();
	}

	public FeedbackEmail getFeedbackEmail(){
		return mFeedbackEmail;
	}


	/**
	 * Sorts the current document's notes, then keeps, in course order, each non-assignment-game
	 * module that has at least one note with its module id. The `break` adds each module only
	 * once.
	 */
	public void UpdateNotesInfo() {
		// Collect the modules that have user notes
		Globals.getCurrentCourseDocument().getUserData().SortUserNotes();
		List <CourseUserNote> notesList = Globals.getCurrentCourseDocument().getUserData().userNotes;
		
		noteModules.clear();
		
		for(int i = 0 ; i < modules.size() ; ++i)
		{
			CourseModule currentModule = modules.get(i);
			
			if(currentModule instanceof CourseAssignmentGame)
				continue;
			
			for(int j = 0 ; j < notesList.size() ; ++j)
			{
				if(currentModule.getModuleId().equals((notesList.get(j)).getModuleId()))
				{
					noteModules.add(modules.get(i));
					break;
				}
			}
		}
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}


	public Boolean getShowProgress() {
		return showProgress;
	}


	public void setShowProgress(Boolean showProgress) {
		this.showProgress = showProgress;
	}


	public boolean getSendProgress() {
		return sendProgress;
	}


	public void setSendProgress(boolean sendProgress) {
		this.sendProgress = sendProgress;
	}

    public int getFileFormatVerison(){return fileFormatVerison;}
    /**
     * Returns the same field as `getFileFormatVerison`.
     */
    public int getFileFormatIntVerison(){return fileFormatVerison;}

    public void setFileFormatVerison(int fileFormatVerison){this.fileFormatVerison = fileFormatVerison;}

    public boolean getSendAssessmentData() {
		return sendAssessmentData;
	}


	public void setSendAssessmentData(boolean sendAssessmentData) {
		this.sendAssessmentData = sendAssessmentData;
	}

	
	/**
	 * Scores each slide: 1000 per whole-phrase hit (multi-keyword queries only), 10 per whole-word
	 * keyword hit, 25 times the smallest per-keyword count when every keyword occurs, and 3 per
	 * keyword found inside a longer word. The result is sorted by score.
	 */
	public ArrayList<FinderItem> GetSearchResult(String searchStringIn)
	{		
		ArrayList <FinderItem> SearchResult = new ArrayList<FinderItem>();		
		
		if(searchStringIn == null)
			return SearchResult;

		String searchString = searchStringIn.trim();
		
		// escape special characters
		String escapesearchString = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]").matcher(searchString).replaceAll("\\\\$0");
		
		// A null, empty or whitespace-only query returns an empty list.
		if(!Utilities.isNotNullNotEmptyNotWhiteSpace(escapesearchString))
				return SearchResult;
		// Keywords 
		StringBuilder keyRegEx = new StringBuilder();
		StringBuilder subKeyRegEx = new StringBuilder();
		
		Map<String, Integer> keywordsDic = new HashMap<String, Integer>();
		
		// Unquoted words split at whitespace, and a "quoted group" counts as one keyword. Quotes
		// are dropped and keys are lower-cased, so repeats collapse. For example, `foo "bar baz"
		// FOO` gives the keys "foo" and "bar baz".
		Pattern keywordsPattern = Pattern.compile("([^\"]\\S*|\".+?\")\\s*");
		Matcher keywordsMatcher = keywordsPattern.matcher(searchString);
		while (keywordsMatcher.find()) 
		{
			keywordsDic.put(keywordsMatcher.group(1).replace("\"","").toLowerCase(), 0);
		}
		// A query of quotes alone, such as a lone ", yields no keyword and finds nothing.
		if(keywordsDic.isEmpty())
			return SearchResult;
		
		for (String key : keywordsDic.keySet()) {
		  // `Pattern.quote` keeps each keyword literal. `\b` on both sides restricts hits to whole
		  // words. The trailing "|" is removed below.
		  keyRegEx.append(String.format("\\b%s\\b|", Pattern.quote(key)));
		  // `\B` before or after the keyword only matches occurrences embedded in a longer word,
		  // so whole-word hits are not counted again here.
		  subKeyRegEx.append(String.format("\\B%s|%s\\B|", Pattern.quote(key), Pattern.quote(key)));
		}
		
		// The map is non-empty at this point, so there is always a trailing "|" to delete.
		keyRegEx.deleteCharAt(keyRegEx.length() - 1);
		subKeyRegEx.deleteCharAt(subKeyRegEx.length() - 1);
		
		Pattern searchPattern = null;
		Pattern searchPatternKeyword = null;
		Pattern subsearchPatternKeyword = null;
		
		try
		{
			// Any compile failure is logged and yields an empty result.
			searchPattern = Pattern.compile(escapesearchString, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			searchPatternKeyword = Pattern.compile(keyRegEx.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
			subsearchPatternKeyword = Pattern.compile(subKeyRegEx.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		}
		catch(Exception e)
		{
			Log.e("CourseData.GetSearchRes","PatternCompileError: " + e.getMessage());
			return SearchResult;
		}

		try 
		{
			// Search is context free for now we search all the slides
			// we need to take the slide title into account
			for(CourseModule module : modules)
			{
				// Only unit slides are searched. Disabled, hidden and still-locked password
				// modules are left out.
				if(!(module instanceof CourseUnit))
					continue;
				
	        	if((!module.isEnabled()) || module.isHidden())
	            	continue;

	        	// skip password protected modules that have not been unlocked yet
	        	if(Utilities.isNotNullNotEmptyNotWhiteSpace(module.getPassword()) && module.getModuleState() == UserData.ModuleState.kUntouched)
	            	continue;
	        	 
	            for(CourseUnitSlide slide : ((CourseUnit) module).Slides)
	            {        	
	            	//reset the keyword dic
	            	for (String key : keywordsDic.keySet()) 
	            	{
	            		// Per-slide counts; they feed the all-keywords bonus below.
	            		keywordsDic.put(key, 0);
	            	}
	            	
	            	FinderItem fitem = new FinderItem(module.getIdentifier(), slide.getIdentifier(), module.getButtonImage(), module.getForcedButtonCaption(), slide.getForcedTitle());
	
	            	// Score rating

	            	String slideText =  Utilities.StrippingHTML(slide.getText());
	            	
	            	fitem.setText(slideText);

	            	// Phrase
	            	if(keywordsDic.size() > 1)
	            	{
		            	// Only applies when there is more than one keyword. A single-keyword query
		            	// is fully covered by the keyword pass.
		            	Matcher pm = searchPattern.matcher(slideText);
			            while(pm.find())
			            {           
			            	fitem.AddHit(pm.start(), pm.end(), 1000);
			            }
	
			            // The same patterns run over the item's `subtitle`, and those hits are
			            // recorded separately through `AddHitToSubTitle`.
			            Matcher pmt = searchPattern.matcher(fitem.subtitle);
			            while(pmt.find())
			            {           
			            	fitem.AddHitToSubTitle(pmt.start(), pmt.end(), 1000);
			            }
	            	}	            	
		            
	            	// Full Keyword
	            	
		            Matcher km = searchPatternKeyword.matcher(slideText);
		            while(km.find())
		            {        	
		            	// Hits match in any case, so they are lower-cased to find their counter.
		            	// The `containsKey` check skips any form that still does not match a key.
		            	String foundKey = km.group().toLowerCase();
		            	
		            	if(keywordsDic.containsKey(foundKey))
		            	{
		            		int keyCount = keywordsDic.get(foundKey);
		            		keywordsDic.put(foundKey, keyCount+1);
		            	}		            
		            	fitem.AddHit(km.start(), km.end(), 10);
		            }
		            
		            
		            Matcher sm = searchPatternKeyword.matcher(fitem.subtitle);
		            while(sm.find())
		            {
		            	String foundKey = sm.group().toLowerCase();
		            	
		            	if(keywordsDic.containsKey(foundKey))
		            	{
		            		int keyCount = keywordsDic.get(foundKey);
		            		keywordsDic.put(foundKey, keyCount+1);
		            	}		            	
		            	fitem.AddHitToSubTitle(sm.start(), sm.end(), 10);
		            }
	            	
	            	// For example, with counts "a"=3 and "b"=1 the minimum is 1, which adds 25. If
	            	// any keyword is absent the minimum is 0 and no bonus is added.
	            	if(keywordsDic.size() > 1)
	            	{
		            	//rating between the found keywords
		            	int minCount = Integer.MAX_VALUE;
		            	for (String key : keywordsDic.keySet()) 
		            	{
		            		if(keywordsDic.get(key) < minCount)
		            			minCount = keywordsDic.get(key);
		            	}
		            	
		            	if(minCount > 0)
		            	{
		            		
		            		fitem.setScore(fitem.getScore() + minCount*25);
		            	}
	            	}	
		            	
		            // Subs
		            Matcher subkm = subsearchPatternKeyword.matcher(slideText);
		            while(subkm.find())
		            {        	
		            	fitem.AddHit(subkm.start(), subkm.end(), 3);
		            }		            
		            
		            Matcher subsm = subsearchPatternKeyword.matcher(fitem.subtitle);
		            while(subsm.find())
		            {
		            	
		            	fitem.AddHitToSubTitle(subsm.start(), subsm.end(), 3);
		            }	
		            	            	
	            	// Only slides with a positive score are returned.
	            	if(fitem.getScore() > 0)
	            	{
	            		SearchResult.add(fitem);
	            	}
	
	            	// The stripped slide text is cleared once scoring is done, so returned items
	            	// do not carry it.
	            	fitem.setText("");
	            }
			}       
		}
		catch (Exception ex) 
		{
			// An exception stops the scan and shows its message as a toast. The hits collected so
			// far are still sorted and returned.
			Toast.makeText(App.getContext(), ex.getMessage(), Toast.LENGTH_LONG).show();	
		}
		
		// Highest score first. `Collections.sort` is stable, so equal scores keep module and slide
		// order.
		Collections.sort(SearchResult, new Comparator<FinderItem>()
		{
            @Override
            public int compare(FinderItem o1, FinderItem o2)
            {
               if (o1.getScore() > o2.getScore())
                       return -1;
               else if (o1.getScore() < o2.getScore())
                   return 1;
               else
               	   return 0;
            }               
        }); 

		return SearchResult;
	}	
	
	public String getLastSearchPhrase() {
		return lastSearchPhrase;
	}

	public void setLastSearchPhrase(String lastSearchPhrase) {
		this.lastSearchPhrase = lastSearchPhrase;
		// A new phrase restarts stepping through results from the first one.
		lastSearchIndex = 0;
	}

	public int getLastSearchIndex() {
		return lastSearchIndex;
	}

	public void setLastSearchIndex(int lastSearchIndex) {
		this.lastSearchIndex = lastSearchIndex;
	}

	public boolean isKioskMode() {
		return kioskMode;
	}
	public void setKioskMode(boolean kioskMode) {
		this.kioskMode = kioskMode;
	}
	public String getKioskPassword() {
		return KioskPassword;
	}
	public void setKioskPassword(String kioskPassword) {
		KioskPassword = kioskPassword;
	}
}
