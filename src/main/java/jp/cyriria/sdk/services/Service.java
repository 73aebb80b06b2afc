/*
 * Base for services that need an EventBus, which is set from outside through setEventBus and kept
 * for subclasses.
 */
package jp.cyriria.sdk.services;

import de.greenrobot.event.EventBus;

import jp.cyriria.sdk.services.interfaces.IService;

public class Service
  implements IService
{
  protected EventBus eventBus;
  
  @Override
  public void setEventBus(EventBus bus)
  {
    this.eventBus = bus;
  }
}
