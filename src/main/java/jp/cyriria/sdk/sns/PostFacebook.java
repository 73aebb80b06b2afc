/*
 * A holder for the eleven parts of a Facebook post. Each field is public and can be read or
 * changed directly.
 */
package jp.cyriria.sdk.sns;

/**
 * Plain holder for the fields of a Facebook post; every value is kept as a string.
 */
public class PostFacebook {
    public String message;
    public String link;
    public String picture;
    public String name;
    public String caption;
    public String description;
    public String actions;
    public String place;
    public String tags;
    public String privacy;
    public String objectAttachment;

    /**
     * All eleven parameters are strings and are stored in the order given. Swapped arguments still
     * compile, so callers must keep this order.
     */
    public PostFacebook(String message, String link, String picture, String name, String caption,
            String description, String actions, String place, String tags, String privacy,
            String objectAttachment) {
        this.message = message;
        this.link = link;
        this.picture = picture;
        this.name = name;
        this.caption = caption;
        this.description = description;
        this.actions = actions;
        this.place = place;
        this.tags = tags;
        this.privacy = privacy;
        this.objectAttachment = objectAttachment;
    }
}
