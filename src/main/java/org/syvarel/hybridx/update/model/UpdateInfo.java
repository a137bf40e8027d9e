/*
 * Holds one version offered by the update server as plain fields with accessors. Type and mode
 * carry the codes given in the class comment, and release leads to the backlog and the package to
 * download.
 */
package org.syvarel.hybridx.update.model;

import java.io.Serializable;

/**
 * One version offered by the update server: type 0 is an APK, 1 an H5 package; mode 0 may be
 * skipped, 1 is forced.
 */
public class UpdateInfo implements Serializable {

    /**
     * Has only a setter, so nothing in this class reads it back.
     */
    private long id;
    private String name;
    private int type;
    private int mode;
    /**
     * Version codes of this offer, of the same two kinds that UpdateParams sends: main for the
     * native app, sub for the H5 package.
     */
    private int mainCode;
    private int subCode;
    private String desc;
    private ReleaseInfo release;

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMainCode() {
        return mainCode;
    }

    public void setMainCode(int mainCode) {
        this.mainCode = mainCode;
    }

    public int getSubCode() {
        return subCode;
    }

    public void setSubCode(int subCode) {
        this.subCode = subCode;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public ReleaseInfo getRelease() {
        return release;
    }

    public void setRelease(ReleaseInfo release) {
        this.release = release;
    }
}
