/* Stand-in for the RongCloud IM SDK's MessageContent: the body of a message, with the sender's user info when it carries one. */
package io.rong.imlib.model;

public abstract class MessageContent {

    private UserInfo userInfo;
    private long destructTime;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    /** Seconds after reading when a burn-after-reading message goes; 0 for others (the stand-in sends none). */
    public long getDestructTime() {
        return destructTime;
    }
}
