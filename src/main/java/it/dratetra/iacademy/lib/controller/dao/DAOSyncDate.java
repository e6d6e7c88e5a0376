/*
 * Sync entry for one build and course, with the server's last reset and last action dates held in
 * a DAOServerInfo. Both constructors create serverinfo, so it is never null right after
 * construction.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOSyncDate {
	public String build_id;
	public String course_id;
	
	public DAOServerInfo serverinfo;
	
	public DAOSyncDate(){
		serverinfo = new DAOServerInfo();
	}
	
	/**
	 * The argument order differs from the field order: lastEventDate goes to
	 * last_useraction_created and lastResetDate to last_reset_created.
	 */
	public DAOSyncDate(String contentprovider_id, String build_id, String lastEventDate, String lastResetDate){
		this.serverinfo = new DAOServerInfo();
		this.course_id = contentprovider_id;
		this.build_id = build_id;
		this.serverinfo.last_reset_created = lastResetDate;
		this.serverinfo.last_useraction_created = lastEventDate;
	}
}
