package com.nordetro.client.event

/**
 * 微信支付回调事件
 */
data class WxPayResultEvent(
//错误码
    var code:Int,
//错误信息
    var message:String)
