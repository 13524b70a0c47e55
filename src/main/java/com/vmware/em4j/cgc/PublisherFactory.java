/*
 * Caches one Publisher per identifier: getPublisher returns the stored one or has the subclass's
 * createPublisher build it and keeps it. The properties carry subclass settings and are empty
 * unless passed in.
 */
package com.vmware.em4j.cgc;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public abstract class PublisherFactory {
  protected Properties properties;
  Map<String,Publisher> publishers = new HashMap<String,Publisher>();

  public PublisherFactory() {
    this.properties = new Properties();
  }

  public PublisherFactory(Properties options) {
    this.properties = options;
  }
    
  public Publisher getPublisher(String identifier) {
    Publisher pulisher = publishers.get(identifier);
    // A null from createPublisher is cached too, so createPublisher runs again on the next
    // request.
    if (pulisher == null) {
      pulisher = createPublisher(identifier);
      publishers.put(identifier, pulisher);
    }        
    return pulisher;
  }
    
  abstract protected Publisher createPublisher(String identifier);
}
