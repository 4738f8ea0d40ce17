package com.nordetro.client.models

/**
 * All five fields are non-null Strings; create_time stays unparsed text.
 */
data class LawcaseIndexBean(
        // law_case_id	LawCase id
        // law_case_type_title	下单内容标题
        // lawyer_realname	附:律师真实姓名
        // content	下单内容
        // create_time	下单时间
        val law_case_id:String,
        val law_case_type_title:String,
        val lawyer_realname:String,
        val content:String,
        val create_time:String
)
