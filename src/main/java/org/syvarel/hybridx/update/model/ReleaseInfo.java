package org.syvarel.hybridx.update.model;

import java.io.Serializable;

/** The release of a version: what is new in it (backlog) and its package. */
public class ReleaseInfo implements Serializable {

    private long id;
    private String backlog;
    private PackageInfo pkg;

    public void setId(long id) {
        this.id = id;
    }

    public String getBacklog() {
        return backlog;
    }

    public void setBacklog(String backlog) {
        this.backlog = backlog;
    }

    public PackageInfo getPkg() {
        return pkg;
    }

    public void setPkg(PackageInfo pkg) {
        this.pkg = pkg;
    }
}
