/*
 * Holds an achievement together with its list of tasks, as plain public fields. The constructor
 * starts tasks as an empty list so callers can add to it at once. getImageFileName cuts an image
 * URL down to its last path segment.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.ArrayList;
import java.util.List;

public class DAOAchievement {
	public String identifier;	
	// the file uris
	public String imagepath_small;	
	public String imagepath_large;
	public String imagepath_small_deactivated;
	public String imagepath_large_deactivated;
	
	public long sort_order;
	public String groupname;
	public String title;
	
	public String description;
	public int condition;
	public long score;
	public String score_groupname;
	public long credits;
	public List<DAOTask> tasks;
	public String updated_at;
	
	public DAOAchievement () {
		this.tasks = new  ArrayList<DAOTask>();
	}
	
	/**
	 * Returns the part from the last slash onward, keeping the slash: "img/a/b.png" gives
	 * "/b.png". With no slash lastIndexOf returns -1 and substring(-1) throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getImageFileName(String imageURL) {		
	    int slashIndex = imageURL.lastIndexOf('/');
	    return imageURL.substring(slashIndex);
	} 
}
