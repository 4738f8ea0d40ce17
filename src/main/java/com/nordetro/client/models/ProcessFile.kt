/*
 * Holds five immutable string fields, compared and copied by value.
 */
package com.nordetro.client.models

data class ProcessFile(
    val create_time: String,
    val file_path: String,
    val file_size: String,
    val file_title: String,
    val file_type: String
)
