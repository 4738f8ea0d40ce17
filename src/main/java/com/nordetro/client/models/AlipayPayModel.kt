package com.nordetro.client.models

/**
 * 支付宝下单：订单号和交给支付宝的订单信息
 */
data class AlipayPayModel(val order_no: String, val orderstr: String)
