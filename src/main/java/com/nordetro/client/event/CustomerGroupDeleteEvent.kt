package com.nordetro.client.event

/**
 * 删除客户分组事件
 */
data class CustomerGroupDeleteEvent(var position:Int)
