/*
 * Declares the app's HTTP endpoints for Retrofit, which turns each method into a POST to its
 * relative path. Every call except upload is form-encoded and sends the caller's map entries as
 * fields; upload sends a prebuilt RequestBody unchanged. Each reply is parsed into an HttpResult
 * wrapping a list, even where one item is expected, and comes back as an RxJava 1 Observable that
 * callers pass on to be subscribed. The type inside the list picks the model Gson-style parsing
 * fills; List<Any> marks calls whose reply carries no model.
 */
package com.nordetro.client.retrofit.http

import com.nordetro.client.models.AlipayPayModel
import com.nordetro.client.models.AuthDetailBean
import com.nordetro.client.models.CaseTypeBean
import com.nordetro.client.models.LawcaseIndexBean
import com.nordetro.client.models.LawcaseInfo
import com.nordetro.client.models.LitigantBean
import com.nordetro.client.models.PayResultModel
import com.nordetro.client.models.ProcessBean
import com.nordetro.client.models.ProcessFile
import com.nordetro.client.models.QuestionsAnswers
import com.nordetro.client.models.QuestionsIndex
import com.nordetro.client.models.UploadModel
import com.nordetro.client.models.UserModel
import com.nordetro.client.models.VersionModel
import com.nordetro.client.models.WeixinPayModel
import com.nordetro.client.retrofit.model.HttpResult
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import rx.Observable

/**
 * Field names are not declared here but set by each caller's Map<String, String>. LoginActivity,
 * for example, fills phone and code_type for send_code, and mobile, verify_code and device fields
 * for sms_login. A missing or misspelt key is not caught when compiling; it only shows in the
 * server's reply.
 */
interface ApiService {
    //上传
    @POST("common/upload")
    fun upload(@Body requestBody: RequestBody): Observable<HttpResult<List<UploadModel>>>

    //发送验证码接口
    @FormUrlEncoded
    @POST("common/send_code")
    fun send_code(@FieldMap param: Map<String, String>): Observable<HttpResult<List<Any>>>

    //登陆
    @FormUrlEncoded
    @POST("client/sms_login")
    fun sms_login(@FieldMap param: Map<String, String>): Observable<HttpResult<List<UserModel>>>

    //获取用户信息
    @FormUrlEncoded
    @POST("client/user_info")
    fun user_info(@FieldMap param: Map<String, String>): Observable<HttpResult<List<UserModel>>>

    //修改用户信息
    @FormUrlEncoded
    @POST("client/update_user_info")
    fun clientUpdateUserInfo(@FieldMap param: Map<String, String>): Observable<HttpResult<List<Any>>>

    //检查新版本
    @FormUrlEncoded
    @POST("common/version_info")
    fun newVersionInfo(@FieldMap param: Map<String, String>): Observable<HttpResult<List<VersionModel>>>

    //咨询回答列表
    @FormUrlEncoded
    @POST("questions/index")
    fun questions_index(@FieldMap param: Map<String, String>): Observable<HttpResult<List<QuestionsIndex>>>

    //获取咨询回答详情
    @FormUrlEncoded
    @POST("questions/answers")
    fun questions_answers(@FieldMap param: Map<String, String>): Observable<HttpResult<List<QuestionsAnswers>>>

    //发送提问
    @FormUrlEncoded
    @POST("questions/send")
    fun questions_send(@FieldMap param: Map<String, String>): Observable<HttpResult<List<Any>>>

    //获取分类
    @FormUrlEncoded
    @POST("questions/questions_type")
    fun questions_type(@FieldMap param: Map<String, String>): Observable<HttpResult<List<CaseTypeBean>>>

    //创建问题
    @FormUrlEncoded
    @POST("questions/create_questions")
    fun create_questions(@FieldMap param: Map<String, String>): Observable<HttpResult<List<Any>>>

    //案件列表
    @FormUrlEncoded
    @POST("lawcase/index")
    fun lawcase_index(@FieldMap param: Map<String, String>): Observable<HttpResult<List<LawcaseIndexBean>>>

    //案件详情
    @FormUrlEncoded
    @POST("lawcase/info")
    fun lawcase_info(@FieldMap param: Map<String, String>): Observable<HttpResult<List<LawcaseInfo>>>

    //进度
    @FormUrlEncoded
    @POST("lawcase/log")
    fun lawcase_log(@FieldMap param: Map<String, String>): Observable<HttpResult<List<ProcessBean>>>

    //详情聊天
    @FormUrlEncoded
    @POST("lawcase/chat")
    fun lawcase_chat(@FieldMap param: Map<String, String>): Observable<HttpResult<List<QuestionsAnswers>>>

    //律所团队
    @FormUrlEncoded
    @POST("lawcase/litigant")
    fun lawcase_litigant(@FieldMap param: Map<String, String>): Observable<HttpResult<List<LitigantBean>>>

    //文件夹
    @FormUrlEncoded
    @POST("lawcase/file")
    fun lawcase_file(@FieldMap param: Map<String, String>): Observable<HttpResult<List<ProcessFile>>>

    /**
     * Like send_code and the other calls typed List<Any>, no model is parsed out of this reply, so
     * callers can only react to the request succeeding or failing.
     */
    @FormUrlEncoded
    @POST("lawcase/send")
    fun lawcase_send(@FieldMap param: Map<String, String>): Observable<HttpResult<List<Any>>>

    //获取认证信息
    @FormUrlEncoded
    @POST("auth/info")
    fun authInfo(@FieldMap param: Map<String, String>): Observable<HttpResult<List<AuthDetailBean>>>

    //提交认证信息
    @FormUrlEncoded
    @POST("auth/submit")
    fun authSubmit(@FieldMap param: Map<String, String>): Observable<HttpResult<List<Any>>>

    //微信支付
    @FormUrlEncoded
    @POST("pay/fee")
    fun wxPay(@FieldMap param: Map<String, String>): Observable<HttpResult<List<WeixinPayModel>>>

    //支付寶支付
    @FormUrlEncoded
    @POST("pay/alipay")
    fun aliPay(@FieldMap param: Map<String, String>): Observable<HttpResult<List<AlipayPayModel>>>

    //查询支付结果
    @FormUrlEncoded
    @POST("pay/check_pay_result")
    fun checkPay(@FieldMap param: Map<String, String>): Observable<HttpResult<List<PayResultModel>>>

}
