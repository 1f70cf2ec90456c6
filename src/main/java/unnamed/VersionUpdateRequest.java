/*
 * Carries the fields of a version update query as plain getter and setter properties on top of
 * BaseRequest: user id, imsi, province code, current version number, channel, os code and tag.
 * getMethod returns the fixed name "versionUpdate", the same text VersionUpdateResponse sets as
 * its interface name, which pairs the two classes.
 */
package unnamed;

public class VersionUpdateRequest extends BaseRequest {

    private String appUserId;
    private String imsi;
    private String provinceCode;
    /**
     * currentVersion and os are ints that read 0 until set, while the String fields read null.
     */
    private int currentVersion;
    private String channelId;
    private int os;
    private String tag;

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getAppUserId() {
        return appUserId;
    }

    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    public int getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(int currentVersion) {
        this.currentVersion = currentVersion;
    }

    public int getOs() {
        return os;
    }

    public void setOs(int os) {
        this.os = os;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Every instance returns the same name whatever its fields hold.
     */
    @Override
    public String getMethod() {
        return "versionUpdate";
    }

}
