package com.apptimize;

public interface EventListener
{
    public void onEventAdded(BaseEvent event, ApptimizeConfig eventTrigger);

    public void onEventRemoved(BaseEvent event, ApptimizeConfig eventTrigger);
}
