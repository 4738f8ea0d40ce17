/*
 * Holds one user's profile, location, contact, status and token values as ten non-null, read-only
 * strings.
 */
package com.nordetro.client.models

data class UserModel(
    val realname: String,
    val profile: String,
    val province: String,
    val city: String,
    val district: String,
    val address: String,
    val mobile: String,
    val fp_status: String,
    val token: String,
    val verify_status: String
)
