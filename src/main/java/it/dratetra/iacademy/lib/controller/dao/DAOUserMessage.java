/*
 * Plain holder for one user message, with sender and customer group as name-id pairs.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOUserMessage {
	public int id;
	public int message_id;
	public Integer status;
	public DAONameIdPair sender;
	public String subject;
	public String body;
	public String created_at;
	public boolean sticky;
	public DAONameIdPair customergroup;
}
