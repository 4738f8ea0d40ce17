package com.nordetro.client.event

/**
 * 设置状态栏透明
 */
data class SetStatusBarTransEvent(var int:Int)
