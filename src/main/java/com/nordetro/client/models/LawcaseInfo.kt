package com.nordetro.client.models

/**
 * Star, fee, risk, pay status and the tag list are all single Strings, so callers must parse them
 * before use.
 */
data class LawcaseInfo(
        // content	下单内容
		//create_time	下单时间
		//law_case_id	LawCase id
		//law_case_type_title	下单内容标题
		//lawyer_profile	附:律师职位
		//lawyer_realname	附:律师真实姓名
		//lawyer_star	附:律师评分
		//lawyer_tag	附:律师标签列表
		//total_fee	顾问费总价
		//risk_text	风险说明
		//risk	是否是风险代理案件
		//pay_status	顾问费是否支付
		//pay_status_text	顾问费支付说明
       val content:String,
       val create_time:String,
       val law_case_id:String,
       val law_case_type_title:String,
       val lawyer_profile:String,
       val lawyer_realname:String,
       val lawyer_star:String,
       val lawyer_tag:String,
       val total_fee:String,
       val risk_text:String,
       val risk:String,
       val pay_status:String,
       val pay_status_text:String
)
