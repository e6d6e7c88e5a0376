/*
 * Holds an error message and code from a web response.
 */
package it.dratetra.iacademy.lib.controller.dao;

public class DAOWebError {
	public String message;
	public String code;
}
