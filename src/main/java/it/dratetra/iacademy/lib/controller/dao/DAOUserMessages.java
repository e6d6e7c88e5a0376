/*
 * Web response that adds a list of user messages.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.List;

public class DAOUserMessages extends DAOWebResponse {
	public List<DAOUserMessage> messages;
}
