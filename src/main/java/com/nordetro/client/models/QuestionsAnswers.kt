/*
 * Mutable holder whose constructor fills only profile, content and type from its arguments.
 */
package com.nordetro.client.models

class QuestionsAnswers(profile :String, content :String, type :String) {
    var profile = ""
    var content = ""
    var type = ""
    /**
     * Not set by the constructor; stays empty until assigned directly.
     */
    var questions_id = ""
    var create_time = ""

    init {
        this.profile = profile
        this.content = content
        this.type = type
    }
}
