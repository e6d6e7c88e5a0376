package it.dratetra.iacademy.lib.controller.dao;

/**
 * An id with its name, such as a message sender or a customer group.
 */
public class DAONameIdPair {
	public int id;
	public String name;

	public DAONameIdPair(){
	}

	public DAONameIdPair(int id, String name){
		this.id = id;
		this.name = name;
	}
}
