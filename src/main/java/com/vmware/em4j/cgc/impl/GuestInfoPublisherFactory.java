/*
 * Creates a GuestInfoPublisher per identifier, so each identifier stores its data under its own
 * guest info key.
 */
package com.vmware.em4j.cgc.impl;

import com.vmware.em4j.cgc.Publisher;
import com.vmware.em4j.cgc.PublisherFactory;

public class GuestInfoPublisherFactory extends PublisherFactory
{
  @Override
  protected Publisher createPublisher(String identifier)
  {
    return new GuestInfoPublisher(identifier);
  }
}
