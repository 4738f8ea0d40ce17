/*
 * Holds one mutable case entry of profile, content and type; law_case_id stays empty until
 * assigned separately.
 */
package com.nordetro.client.models

class CaseQuestionsAnswers {
    var content = "";
    var profile = "";

    // 案件标识
    var law_case_id = ""
    var type = "";

    constructor(profile: String, content:String, type:String) {
        this.profile = profile
        this.content = content
        this.type = type
    }

}
