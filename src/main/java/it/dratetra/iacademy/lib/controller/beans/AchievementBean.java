/*
 * Holds one achievement row read from a CursorEntity, copying each named column into a public
 * field in the constructor. The four image file-name fields are derived from the image paths
 * through Globals.getFileNameFromURl. userAchievement is not filled from the entity and stays null
 * until other code assigns it.
 */
package it.dratetra.iacademy.lib.controller.beans;

import it.dratetra.iacademy.lib.Globals;
import it.dratetra.iacademy.lib.controller.provider.CursorEntity;

public class AchievementBean {
	
	public String identifier;
	public UserAchievementBean userAchievement;
	public String title;
	public String groupname;
	public int condition;
	public String description;
	public long score;
	public String score_groupname;
	public long credits;
	public String imagepath_small;
	public String imagepath_large;
	public String imagepath_small_deactivated;
	public String imagepath_large_deactivated;
	public String imagepath_large_filename;
	public String imagepath_small_filename;
	public String imagepath_large_deactivated_filename;
	public String imagepath_small_deactivated_filename;
	public long sort_order;
	
	/**
	 * Reads the columns by name, so each name must match a column the entity exposes. The order
	 * only matters for the derived file names, which need the paths read first.
	 */
	public AchievementBean(CursorEntity entity) {
		identifier = entity.getString("Identifier");
		
		
		title = entity.getString("Title");
		groupname = entity.getString("Groupname");
		condition = entity.getInt("Condition");
		description = entity.getString("Description");
		score = entity.getLong("Score");
		score_groupname = entity.getString("ScoreGroupname");
		credits = entity.getLong("Credits");
		imagepath_small = entity.getString("ImagefileSmall");
		imagepath_large = entity.getString("ImagefileLarge");
		imagepath_small_deactivated = entity.getString("ImagefileSmallDeactivated");
		imagepath_large_deactivated = entity.getString("ImagefileLargeDeactivated");
		
		// These four lines depend on the image path fields assigned above; moving them earlier
		// would pass null paths.
		imagepath_large_filename = Globals.getFileNameFromURl(imagepath_large);
		imagepath_small_filename = Globals.getFileNameFromURl(imagepath_small);
		imagepath_large_deactivated_filename = Globals.getFileNameFromURl(imagepath_large_deactivated);
		imagepath_small_deactivated_filename = Globals.getFileNameFromURl(imagepath_small_deactivated);
		sort_order = entity.getLong("SortOrder");
	}
}
