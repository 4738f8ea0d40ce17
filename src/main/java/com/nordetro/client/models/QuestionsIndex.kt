/*
 * Holds nine immutable string fields and implements Serializable, so instances can go through Java
 * object serialization.
 */
package com.nordetro.client.models

import java.io.Serializable

data class QuestionsIndex(
    val content: String,
    val create_time: String,
    val image_path: String,
    val lawyer_id: String,
    val lawyer_profile: String,
    val lawyer_realname: String,
    val lawyer_realname_text: String,
    val questions_id: String,
    val questions_type_title: String
) : Serializable
