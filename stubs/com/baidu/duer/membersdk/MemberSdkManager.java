// Stand-in for the XiaoDu member SDK's MemberSdkManager: keeps the last show parameter it was given.
package com.baidu.duer.membersdk;

public class MemberSdkManager {
    private static final MemberSdkManager instance = new MemberSdkManager();

    private volatile String showParameter;

    public static MemberSdkManager getInstance() {
        return instance;
    }

    public void setShowParameter(String showParameter) {
        this.showParameter = showParameter;
    }

    public String getShowParameter() {
        return showParameter;
    }
}
