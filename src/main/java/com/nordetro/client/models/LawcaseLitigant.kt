/*
 * Holds one litigant's id, name and type title, all as strings.
 */
package com.nordetro.client.models

data class LawcaseLitigant(
        val litigant_id:String,
        val litigant_name:String,
        val litigant_type_title:String
)
