/*
 * Describes one work-time entry: the day, start and end time strings, the project referenced only
 * by its internal id, and activities referenced only by their ids. All of these are set at
 * construction.
 */
package com.app.fotogis.model.request;

public class WorkTimeRequest {
    String day;
    String startTime;
    String endTime;
    Project project;
    Activity[] activities;

    public WorkTimeRequest(String day, String startTime, String endTime, Project project, Activity[] activities) {
        this.day = day;
        this.startTime = startTime;
        this.endTime = endTime;
        this.project = project;
        this.activities = activities;
    }

    /**
     * Holds only the boxed internal id, so the id may be null.
     */
    public static class Project{
        Long internalId;

        public Project(Long internalId) {
            this.internalId = internalId;
        }
    }

    /**
     * Likewise holds only a boxed activity id.
     */
    public static class Activity{
        Long id;

        public Activity(Long id) {
            this.id = id;
        }
    }
}
