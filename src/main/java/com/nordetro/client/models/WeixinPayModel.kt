package com.nordetro.client.models

import com.google.gson.annotations.SerializedName

/**
 * 微信下单：调起微信支付的参数和订单号
 */
data class WeixinPayModel(
    val partnerid: String,
    val prepayid: String,
    @SerializedName("package") val packageX: String,
    val noncestr: String,
    val timestamp: String,
    val sign: String,
    val order_no: String
)
