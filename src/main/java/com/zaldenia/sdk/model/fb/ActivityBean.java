package com.zaldenia.sdk.model.fb;

/**
 * One Facebook activity of the fb_list answer (filled by gson). type: 1 share, 2 like, 3 invite;
 * status: 0 not done, 1 done, 2 award claimed.
 */
public class ActivityBean {
    private int id;
    private String activity_title;
    private String activity_content;
    private int type;
    private String img_url;
    private String share_url;
    private String invitedStr;
    private int status;
    private String fb_link;

    public int getId() {
        return id;
    }

    public String getActivity_title() {
        return activity_title;
    }

    public String getActivity_content() {
        return activity_content;
    }

    public int getType() {
        return type;
    }

    public String getImg_url() {
        return img_url;
    }

    public String getShare_url() {
        return share_url;
    }

    public String getInvitedStr() {
        return invitedStr;
    }

    public int getStatus() {
        return status;
    }

    public String getFb_link() {
        return fb_link;
    }
}
