package com.nordetro.client.models

/**
 * 上传文件
 */
data class UploadModel(
    val path: String
) {
}
