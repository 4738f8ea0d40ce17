package com.nordetro.client.event

/**
 * 设置状态栏白色
 */
data class SetStatusBarWhiteEvent(var int:Int)
