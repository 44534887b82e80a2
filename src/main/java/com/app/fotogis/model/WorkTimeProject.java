/*
 * Plain data holder for one work-time project row, with chainable setters that return this; it is
 * persisted through the DBFlow BaseModel base class and WorkTimeProject_Table, which reads and
 * writes these package-private fields directly.
 */
package com.app.fotogis.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class WorkTimeProject extends BaseModel
{

    String id;

    String name;

    String projectCode;

    /**
     * Boxed so that an absent value stays null and is stored as SQL NULL rather than 0.
     */
    Long internalId;

    public String getId()
    {
        return id;
    }

    public WorkTimeProject setId(String id)
    {
        this.id = id;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public WorkTimeProject setName(String name)
    {
        this.name = name;
        return this;
    }

    public String getProjectCode()
    {
        return projectCode;
    }

    public WorkTimeProject setProjectCode(String projectCode)
    {
        this.projectCode = projectCode;
        return this;
    }

    public Long getInternalId()
    {
        return internalId;
    }

    public WorkTimeProject setInternalId(Long internalId)
    {
        this.internalId = internalId;
        return this;
    }
}
