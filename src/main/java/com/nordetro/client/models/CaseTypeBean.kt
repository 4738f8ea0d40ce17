package com.nordetro.client.models

/**
 * 添加案件类型(子项)
 */
data class CaseTypeBean(val questions_type_id:String,val questions_type_title:String)
