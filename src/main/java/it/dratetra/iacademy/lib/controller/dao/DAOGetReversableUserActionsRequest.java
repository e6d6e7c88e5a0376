/*
 * Request that carries a list of DAOSyncDateSend entries; the constructor starts it as an empty
 * list ready for adding.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.ArrayList;
import java.util.List;

public class DAOGetReversableUserActionsRequest {
	public List<DAOSyncDateSend> syncdates;
	
	public DAOGetReversableUserActionsRequest(){
		syncdates = new ArrayList<DAOSyncDateSend>();
	}
}
