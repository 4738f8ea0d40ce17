package com.nordetro.client.event

/**
 * 编辑修改客户分组事件
 */
data class CustomerGroupEditEvent(var position:Int)
