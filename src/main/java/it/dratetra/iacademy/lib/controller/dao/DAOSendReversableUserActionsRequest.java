/*
 * Request that sends user actions with one sync date entry per build. Both lists start empty in
 * the constructor, and addSyncDateIfNotExists keeps the sync dates unique by build_id.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.ArrayList;
import java.util.List;

public class DAOSendReversableUserActionsRequest {

	public List<DAOSyncDate> syncdates;
	public List<DAOUserAction> useractions;
	
	public DAOSendReversableUserActionsRequest() {
		syncdates = new ArrayList<DAOSyncDate>();
		useractions = new ArrayList<DAOUserAction>();
	}
	
	/**
	 * Scans syncdates for an entry with the same build_id and adds a new one only when none
	 * matches, so calling it twice with "b1" leaves one entry. The new entry's serverinfo dates
	 * stay null.
	 */
	public void addSyncDateIfNotExists(String build_id, String contentprovider_id) {
		boolean exists = false;
		for(DAOSyncDate sd : syncdates) {
			// Calls equals on the stored build_id, so a stored null build_id throws
			// NullPointerException; a null argument never matches and is added again on every
			// call.
			if(sd.build_id.equals(build_id)) {
				exists = true;
				break;
			}
			
		}
		
		if(exists == false) {
			DAOSyncDate s = new DAOSyncDate();
			s.build_id = build_id;
			// The contentprovider id is stored as course_id.
			s.course_id = contentprovider_id;
			syncdates.add(s);
		}
	}
}
