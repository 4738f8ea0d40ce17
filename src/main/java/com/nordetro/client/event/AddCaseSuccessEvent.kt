package com.nordetro.client.event

/**
 * 添加案件成功事件
 */
class AddCaseSuccessEvent {
}
