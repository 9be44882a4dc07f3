/*
 * Holds one log file's instance id, name, last-modified text and a Date used only for ordering.
 * Equality and hashing use just instanceID and fileName, while compareTo uses the date alone, so
 * two beans with equal dates compare as 0 even when they are not equal.
 */
package com.wellato.mobilefabric.cloudlogs;

import com.wellato.mobilefabric.util.EqualsHelper;

import java.util.Date;

public class LogFilesBean implements Comparable<LogFilesBean>{
    private String instanceID;
    private String fileName;
    private String lastModified;
    private Date fileDateForComparison;

    public String getInstanceID() {
        return instanceID;
    }

    public void setInstanceID(String instanceID) {
        this.instanceID = instanceID;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }
    
    public Date getFileDateForComparison() {
        return fileDateForComparison;
    }

    public void setFileDateForComparison(Date fileDateForComparison) {
        this.fileDateForComparison = fileDateForComparison;
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal beans always share a hash.
        return EqualsHelper.buildHashCode(this.instanceID, this.fileName);
    }

    @Override
    public boolean equals(Object obj) {
        Boolean preCheck = EqualsHelper.preCheckEquals(this, obj);
        if (preCheck != null) {
            return preCheck;
        }
    
        LogFilesBean other = (LogFilesBean)obj;
    
        return EqualsHelper.checkEquals(true, this.instanceID, other.instanceID, this.fileName, other.fileName);
    }

    /**
     * Calls compareTo on the argument's date with this bean's date, reversing natural order: when
     * this date is later, the result is negative and this bean sorts first. A null date on either
     * side throws NullPointerException.
     */
    @Override
    public int compareTo(LogFilesBean logFilesBean) {
        // Newest file first
        return logFilesBean.getFileDateForComparison().compareTo(this.fileDateForComparison);
    }
}
