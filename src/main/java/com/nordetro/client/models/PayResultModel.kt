package com.nordetro.client.models

/**
 * 支付结果查询
 */
data class PayResultModel(val order_no: String, val pay_status: String)
