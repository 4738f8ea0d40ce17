/*
 * Groups access and refresh tokens, expiry, scope and two IDs as read-only strings.
 */
package com.nordetro.client.models

data class WxUserInfoModel (
    val access_token: String,
    val expires_in: String,
    val refresh_token: String,
    val openid: String,
    val scope: String,
    val unionid: String
)
