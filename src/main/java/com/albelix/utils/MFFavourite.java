package com.albelix.utils;

import io.realm.RealmObject;

/**
 * A favourite kept on the device (Realm, fields as MFRealmMigration creates them): id and type
 * name what is liked (type 2: an MF class type, id its type id; type 1: a Legend activity), name
 * its title, meta1 its site, meta2 the module filters that list it again, meta4 a kind label.
 */
public class MFFavourite extends RealmObject {

    private String id;
    /**
     * The field is an Integer, so a stored row may have no type even though setType takes an int.
     */
    private Integer type;
    private String name;
    private String meta1;
    private String meta2;
    /**
     * meta3 has no accessor but stays a field, because Realm builds its schema from the fields and
     * MFRealmMigration creates this one.
     */
    private String meta3;
    private String meta4;

    public String getId() {
        return id;
    }

    public Integer getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getMeta1() {
        return meta1;
    }

    public String getMeta2() {
        return meta2;
    }

    public String getMeta4() {
        return meta4;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMeta1(String meta1) {
        this.meta1 = meta1;
    }

    public void setMeta2(String meta2) {
        this.meta2 = meta2;
    }

    public void setMeta4(String meta4) {
        this.meta4 = meta4;
    }
}
