/*
 * User action that adds flashcards and creation and update dates.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.List;

public class DAOUserActionUpdate extends DAOUserAction {
	public List<DAOFlashcard> flashcards;
	public String created_at;
	public String updated_at;
}
