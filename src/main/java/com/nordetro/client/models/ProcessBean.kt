/*
 * Holds four immutable string fields; the data modifier generates equality, hashing and copy.
 */
package com.nordetro.client.models

data class ProcessBean(
    val content: String,
    val create_time: String,
    val law_case_log_id: String,
    val step_title: String
)
