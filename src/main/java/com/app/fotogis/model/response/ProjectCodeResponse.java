/*
 * Wraps a project code list from JSON, returning an empty list instead of null.
 */
package com.app.fotogis.model.response;

import com.app.fotogis.model.ProjectCode;

import java.util.ArrayList;
import java.util.List;

public class ProjectCodeResponse {
    public ProjectCodeResponse() { }

    List<ProjectCode> projectCodes;

    public List<ProjectCode> getProjectCodes() {
        // The empty fallback is a new list on each call and is not kept in the field.
        return this.projectCodes == null ? new ArrayList<>() : this.projectCodes;
    }
}
