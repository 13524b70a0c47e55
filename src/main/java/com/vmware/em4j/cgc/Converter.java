package com.vmware.em4j.cgc;

/**
 * Purpose: convert between a given type and a string. Note that the string
 * is not expected to be human-readable.
 * Note: public methods should only thrown RuntimeExceptions
 *
 * @param <T> Type to be converted to/from string
 */
public interface Converter<T> {
	/**
	 * Given object info, generate equivilant string
	 * 
	 * @param info object to map to string
	 * @return String representation of object
	 */
	public String convertToString(T info);
	
	/**
	 * Build object info from string data
	 * 
	 * @param data String data to containing a single object
	 * @return equivilant object of type T
	 */
	public T convertFromString(String data);
}
