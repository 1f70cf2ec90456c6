/*
 * Holds the result of a version update query: latest and minimum version numbers, an update action
 * code, description text, a download URL and an MD5 value for the app. The constructor tags each
 * instance with the interface name "versionUpdate", matching what VersionUpdateRequest returns
 * from getMethod. Fields are filled through setters; until then the ints read 0 and the strings
 * read null.
 */
package unnamed;

public class VersionUpdateResponse extends BaseResponse {

    private int versionLast;
    private int versionMin;
    private int versionUpdateAction;
    private String versionDescription;
    private String versionUpdateUrl;
    private String appMD5;

    public VersionUpdateResponse() {
        // The base constructor runs first, so setInterfaceName acts on a fully constructed base
        // object.
        super();
        setInterfaceName("versionUpdate");
    }

    /**
     * Returned as stored; nothing in this class compares it with any file.
     */
    public String getAppMD5() {
        return appMD5;
    }

    public void setAppMD5(String appMD5) {
        this.appMD5 = appMD5;
    }

    public int getVersionLast() {
        return versionLast;
    }

    public void setVersionLast(int versionLast) {
        this.versionLast = versionLast;
    }

    public int getVersionMin() {
        return versionMin;
    }

    public void setVersionMin(int versionMin) {
        this.versionMin = versionMin;
    }

    public String getVersionDescription() {
        return versionDescription;
    }

    public void setVersionDescription(String versionDescription) {
        this.versionDescription = versionDescription;
    }

    public String getVersionUpdateUrl() {
        return versionUpdateUrl;
    }

    public void setVersionUpdateUrl(String versionUpdateUrl) {
        this.versionUpdateUrl = versionUpdateUrl;
    }

    public int getVersionUpdateAction() {
        return versionUpdateAction;
    }

    public void setVersionUpdateAction(int versionUpdateAction) {
        this.versionUpdateAction = versionUpdateAction;
    }

}
