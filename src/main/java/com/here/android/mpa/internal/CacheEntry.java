/*
 * Serializable record of one cached file: its name, size, expiry date and last access date. Every
 * field is set through a plain setter with no checks.
 */
package com.here.android.mpa.internal;

import java.io.Serializable;
import java.util.Date;

/**
 * One file of the DiskCache index.
 */
public class CacheEntry implements Serializable {
    /**
     * Fixed, so stored indexes still deserialize after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String fileName;
    private int size;
    private Date expiryDate;
    private Date lastAccessDate;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public Date getLastAccessDate() {
        return lastAccessDate;
    }

    public void setLastAccessDate(Date lastAccessDate) {
        this.lastAccessDate = lastAccessDate;
    }
}
