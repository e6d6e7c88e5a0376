/*
 * Request for a new user message; the constructor creates an empty customergroup pair so its
 * fields can be set directly.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOSendUserMessageRequest {

	public String body;
	public String subject;
	public DAONameIdPair customergroup;
	
	public DAOSendUserMessageRequest(){
		this.customergroup = new DAONameIdPair();
	}
}
