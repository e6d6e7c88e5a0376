/*
 * Web response that adds a list of name-id groups.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.List;

public class DAOUserMessageGroupResponse extends DAOWebResponse  {
	public List<DAONameIdPair> groups;
}
