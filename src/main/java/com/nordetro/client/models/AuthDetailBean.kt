/*
 * Immutable holder for one identity-verification record: real name, ID number, front and back
 * image strings, and verification status with its display text and color. Every field is a String,
 * including id, status and times, so any parsing or comparison is left to callers.
 */
package com.nordetro.client.models

data class AuthDetailBean(val client_id: String,
                          val client_type: String,
                          val create_time: String,
                          val id: String,
                          val id_number: String,
                          val image_back: String,
                          val image_front: String,
                          val note: String,
                          val realname: String,
                          val status: String,
                          val update_time: String,
                          val verify_status: String,
                          val verify_status_color: String,
                          val verify_status_text: String,
                          val verify_time: String)
