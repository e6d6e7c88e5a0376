/*
 * Request carrying a list of user message ids, started empty.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.ArrayList;
import java.util.List;

public class DAOUserMessageRequest {
	public List<Integer> user_message_ids;
	
	public DAOUserMessageRequest() {
		user_message_ids = new ArrayList<Integer>();
	}
}
