package com.elsavia.tagent;

/**
 * Settings that the caller hands to applyConfig.
 */
public class TagentConfig {
    /**
     * appId and appChannel are sent as app_id and app_ch. A field left null goes as an empty
     * value, e.g. "app_name=`".
     */
    public String appId;
    public String appName;
    public String appChannel;
    public String userId;
    public String sdkVersion;
    /**
     * The cache is flushed at once when it holds this many events.
     */
    public int cacheLimit;
    /**
     * Otherwise it is flushed this many milliseconds after the last event.
     */
    public long uploadInterval;
    /**
     * Name of the folder, under the app's files folder, that holds the saved events.
     */
    public String modelConfig;
    /**
     * URL of the collection server.
     */
    public String uploadConfig;

    /**
     * userId is included, so logging this logs the user's id.
     */
    @Override
    public String toString() {
        return "TagentConfig{appId=" + appId + ", appName=" + appName + ", appChannel=" + appChannel
                + ", userId=" + userId + ", sdkVersion=" + sdkVersion + ", cacheLimit=" + cacheLimit
                + ", uploadInterval=" + uploadInterval + ", modelConfig=" + modelConfig
                + ", uploadConfig=" + uploadConfig + "}";
    }
}
