package com.vmware.em4j.cgc;

import java.io.IOException;
import java.util.logging.Logger;

 /**
  * Facilitate the storage and extraction of typed information to an String
  * medium. Uses a {@link Converter} to serialize an object to a String, and
  * then stores it in to a {@link Publisher}.
  *
  * @param <T> Type of the data structure to store.
 */
public class TypeStorage<T> {
	private final Logger logger = Logger.getLogger(this.getClass().getName());
	private final Publisher storage;
	private final Converter<T> converter;
	
	public TypeStorage(Converter<T> converter, Publisher storage) {
		this.storage = storage;
		this.converter = converter;
	}
	
	/**
	 * Store data. A null info is ignored.
	 * 
	 * @param info to store
	 * @throws IOException could not store info in storage
	 */
	public void store(T info) throws IOException {
		if (info == null) {return;}
		try {
			storage.push(converter.convertToString(info));
		} catch (IOException e) {
			// Logs the failure and rethrows it, so the caller still sees it.
			logger.fine("Failed to store data cleanly using " + storage.toString());
			throw e;
		}
	}
	
	/**
	 * Fetch data from storage
	 * @throws IOException could not retrieve data from storage
	 */
	public T fetch() throws IOException {
		String data = storage.pull();
		// An absent or empty stored string counts as nothing stored. It is returned as null
		// without calling the converter.
		if ((data == null) || data.equals("")) {return null;}
		try {
			return converter.convertFromString(data);
		} catch (RuntimeException e) {
			return null;
		}
	}
	
	public Publisher getRawStorage() {
		return storage;
	}

	/**
	 * @see Publisher#clear()
	 * @throws IOException 
	 */
	public void clear() throws IOException {
		storage.clear();
	}
}
