/*
 * Holds the role and server ids that FBTools sends with each Facebook request; role_name can be
 * set but is not read here.
 */
package com.zaldenia.sdk.model.fb;

/**
 * The role the Facebook activities belong to.
 */
public class RoleBean {
    private String role_id;
    /**
     * fb_done and fb_award use this id; fb_list takes its server id from the caller.
     */
    private String server_id;
    private String role_name;

    public String getRole_id() {
        return role_id;
    }

    public void setRole_id(String role_id) {
        this.role_id = role_id;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public void setRole_name(String role_name) {
        this.role_name = role_name;
    }
}
