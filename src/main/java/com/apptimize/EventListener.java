package com.apptimize;

public interface EventListener
{
    public void onEventAdded(StoredMetadata event, BaseTask eventTrigger);

    public void onEventRemoved(StoredMetadata event, BaseTask eventTrigger);
}
