package com.quabetra.spider;

/**
 * Implemented by objects that check their own state through isValid.
 */
public interface IValidation {
	
	/**
	 * Implementor can decide if it wants to wrap any exceptions
	 * that may occur during validation
	 * 
	 * @return true if valid, false if not valid
	 */
	public abstract boolean isValid();
	
}
