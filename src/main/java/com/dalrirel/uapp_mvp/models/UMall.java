/*
 * Read-only Gson model of a mall's id and name, with serialVersionUID fixed at 1 rather than
 * computed from the class.
 */
package com.dalrirel.uapp_mvp.models;

import java.io.Serializable;

/**
 * One mall (price floor) of the U store. Serializable because the list travels as an intent extra.
 */
public class UMall implements Serializable {
    private static final long serialVersionUID = 1L;

    private int mallid;
    private String name;

    public int getMallid() {
        return mallid;
    }

    public String getName() {
        return name;
    }
}
