package org.syvarel.hybridx.update.model;

import java.io.Serializable;

/** The package of a release: its id on the update server (/v1/packages/{id}), name and size. */
public class PackageInfo implements Serializable {

    private long id;
    private String name;
    private long size;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
