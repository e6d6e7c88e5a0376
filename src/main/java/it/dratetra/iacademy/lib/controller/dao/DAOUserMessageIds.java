/*
 * Holds message ids grouped into unread, read, deleted and sticky lists and answers lookups
 * against them by linear scan. GetState consults only read and unread, and IsSticky uses GetState
 * to tell an absent message apart from a non-sticky one. All lists must be non-null before a
 * lookup, or the loop throws NullPointerException.
 */
package it.dratetra.iacademy.lib.controller.dao;

import it.dratetra.iacademy.lib.database.access.UserMessageDataAccess;

import java.util.List;

public class DAOUserMessageIds {
	public List<Integer> unread;
	public List<Integer> read;
	public List<Integer> deleted;
	public List<Integer> sticky;
	
	// returns the state of a message (by message id)
	public UserMessageDataAccess.State GetState(int messageId) {
		// read is scanned before unread, so an id present in both lists gives S_READ. The deleted
		// list is never checked, so an id only there gives S_NONE_EXISTENT.
		for(Integer i : this.read) {
			if(i.equals(messageId)){
				return UserMessageDataAccess.State.S_READ;
			}
		}
		
		for(Integer i : this.unread) {
			if(i.equals(messageId)){
				return UserMessageDataAccess.State.S_UNREAD;
			}
		}
	
		return UserMessageDataAccess.State.S_NONE_EXISTENT;
	}
	
	// returns if a message is sticky
	public Boolean IsSticky(int messageId) {
	
		// An id found in sticky returns true at once, even if it is in neither read nor unread.
		for(Integer i : this.sticky) {
			if(i.equals(messageId)){
				return true;
			}
		}

		// Three results: true when sticky, null when the id is in neither read nor unread, false
		// otherwise. Callers must handle null before unboxing.
		if(this.GetState(messageId) == UserMessageDataAccess.State.S_NONE_EXISTENT)
			return null;
		else
			return false;
	}
}
