/*
 * Plain holder for one calendar entry: start and end times, status and entry type as strings, plus
 * whether it was entered manually. Each getter returns what its setter stored, and manual stays
 * false until setManual is called.
 */
package de.solraria.calendar.model;

public class CalendarEntry {

    private boolean manual;

    private String startTime;

    private String status;

    private String entryType;

    private String endTime;

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public boolean isManual() {
        return manual;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setEntryType(String entryType) {
        this.entryType = entryType;
    }

    public String getEntryType() {
        return entryType;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getEndTime() {
        return endTime;
    }
}
