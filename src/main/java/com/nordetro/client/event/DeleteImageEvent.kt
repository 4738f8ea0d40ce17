package com.nordetro.client.event

/**
 * 删除图片事件
 */
data class DeleteImageEvent(var position:Int)
