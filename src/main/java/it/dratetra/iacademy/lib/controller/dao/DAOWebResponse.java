/*
 * Base web response carrying a status and a list of errors.
 */
package it.dratetra.iacademy.lib.controller.dao;

import java.util.List;

public class DAOWebResponse {
	public String status;
	public List<DAOWebError> errors;
}
