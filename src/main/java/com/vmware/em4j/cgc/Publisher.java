package com.vmware.em4j.cgc;

import java.io.IOException;

/**
 * Purpose: generic data storage
 * Use: push with pull(push(data)) == data in all cases
 * Note: public methods should only thrown IOExceptions
 *
 */
public interface Publisher {
	/**
	 * Store information in storage. All information needed to reconstruct the
	 * data by a corresponding call to pull() must be preserved.
	 *  
	 * @param data String containing data to store
	 * 
	 * @throws IOException a problem at the storage interface with storing the 
	 * data. 
	 */
	public void push(String data) throws IOException ;
	
	/**
	 * Fetch the data posted by the corresponding storage.push() method. If 
	 * no data has been pushed, or if no data exists, return null.
	 * 
	 * @return Previously pushed data, or null if no data has been stored.
	 * @throws IOException a problem at the storage interface with retrieving
	 * the data. 
	 */
	public String pull() throws IOException;
	
	/**
	 * Sets pull() to return null, regardless of relationships with
	 * push.
	 * @throws IOException
	 */
	public void clear() throws IOException;
}
