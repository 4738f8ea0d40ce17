/*
 * Carries the same three string litigant fields as LawcaseLitigant.
 */
package com.nordetro.client.models

data class LitigantBean(
        val litigant_id:String,
        val litigant_name:String,
        val litigant_type_title:String
)
