/*
 * Gson-mapped user profile covering account identifiers, contact details, names, avatar image
 * address, WeChat binding state and a single-account token; each field reads the JSON key named in
 * its annotation.
 */
package com.evredex.fulibao.entity;

import com.google.gson.annotations.SerializedName;

public class UserInfo {

    /**
     * Boxed Boolean, so a missing key leaves null rather than false.
     */
    @SerializedName("bindWechat")
    public Boolean bindWechat;

    @SerializedName("email")
    public String email;

    @SerializedName("headImg")
    public String headImg;

    @SerializedName("mobile")
    public String mobile;

    @SerializedName("nickName")
    public String nickName;

    @SerializedName("openid")
    public String openid;

    @SerializedName("realName")
    public String realName;

    @SerializedName("singleAccountToken")
    public String singleAccountToken;

    @SerializedName("unionId")
    public String unionId;

    @SerializedName("userId")
    public String userId;

    @SerializedName("userName")
    public String userName;

    @SerializedName("weChatNickName")
    public String weChatNickName;
}
