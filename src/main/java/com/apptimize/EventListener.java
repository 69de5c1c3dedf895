package com.apptimize;

public interface EventListener
{
    public void onEventAdded(BaseEvent event, BaseTask eventTrigger);

    public void onEventRemoved(BaseEvent event, BaseTask eventTrigger);
}
