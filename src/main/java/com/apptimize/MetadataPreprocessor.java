/*
 * Two entry points, one for stored and one for new metadata, each given the task to continue with.
 */
package com.apptimize;

public interface MetadataPreprocessor
{
    public void preprocessStored(StoredMetadata metadata, BaseTask next);

    public void preprocessNew(StoredMetadata metadata, BaseTask next);
}
