package it.dratetra.iacademy.lib.controller.dao;

import com.google.gson.Gson;

/**
 * the flashcards that the user has learned
 * 
 * */

public class DAOFlashcard {
	public String identifier;
	//sm2 algorithm values
	public String last_repetition;
	public int repetitions;
	public double easiness;
	public int last_quality;
	public int interval;
		
	public DAOFlashcard() {
		
	}
	
	/**
	 * Serializes every non-transient field, using a new Gson instance on each call.
	 */
	public String asJsonString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
