package com.apptimize;

public interface EventListener
{
    public void preprocessStored(StoredMetadata metadata, BaseTask next);

    public void preprocessNew(StoredMetadata metadata, BaseTask next);
}
