// Stand-in for Umeng share (not served by any registry): the platforms one signs in with or
// shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
