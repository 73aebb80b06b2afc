/*
 * Holds the parameters of one Twitter status post as public strings, including numeric and flag
 * values such as coordinates and the sensitivity flag, set either field by field after the empty
 * constructor or all at once.
 */
package jp.cyriria.sdk.sns;

public class PostTwitter {
    public String status;
    public String inReplyId;
    public String possiblySensitive;
    public String lat;
    public String lng;
    public String placeId;
    public String displayCoordinates;
    public String trimUser;
    /**
     * Media ids are kept as a single string.
     */
    public String mediaIds;

    public PostTwitter() {}

    public PostTwitter(String status, String inReplyId, String possiblySensitive, String lat, String lng,
            String placeId, String displayCoordinates, String trimUser, String mediaIds) {
        this.status = status;
        this.inReplyId = inReplyId;
        this.possiblySensitive = possiblySensitive;
        this.lat = lat;
        this.lng = lng;
        this.placeId = placeId;
        this.displayCoordinates = displayCoordinates;
        this.trimUser = trimUser;
        this.mediaIds = mediaIds;
    }
}
