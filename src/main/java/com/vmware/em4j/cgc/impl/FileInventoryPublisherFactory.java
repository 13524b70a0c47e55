/*
 * Picks a shared FileInventoryPublisher for each identifier by prefix match on property names and
 * hands out one view per identifier.
 */
package com.vmware.em4j.cgc.impl;

import com.vmware.em4j.cgc.Publisher;
import com.vmware.em4j.cgc.PublisherFactory;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class FileInventoryPublisherFactory extends PublisherFactory {
  Map<String,FileInventoryPublisher> files = new HashMap<String,FileInventoryPublisher>();
    
  public FileInventoryPublisherFactory(String filename) {
    // The empty name is a prefix of every identifier, so this file is the fallback.
    this.properties.setProperty("", filename);
  }
    
  protected Publisher createPublisher(String identifier) {
    String file="";
    Enumeration<?> e = this.properties.propertyNames();
    while (e.hasMoreElements()) { 
      String name = (String) e.nextElement();
      // The longest matching name wins, e.g. names "" and "gc" map "gcStats" to the "gc" file.
      if (  identifier.startsWith(name)  
        && (name.length() > file.length()) ) { 
        file = name;
      }
    }
    FileInventoryPublisher fip = null;
    // Identifiers that match the same name share one publisher and so one file.
    if (files.containsKey(file)) {
      fip = files.get(file);
    } else {
      fip = new FileInventoryPublisher( this.properties.getProperty(file) );
      files.put(file, fip );
    }
    return fip.addView( identifier );
  }
}
