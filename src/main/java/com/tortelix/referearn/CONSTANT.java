/*
 * String constants shared by the activities that implement this interface. API_ names are appended
 * straight to WEB_URL to build request URLs, so WEB_URL has to end with a slash. PREF_ keys name
 * the stored login flag and user profile. TRUE and FALSE are the strings stored as boolean
 * preference values.
 */
package com.tortelix.referearn;

public interface CONSTANT {
    String TRUE = "true", FALSE = "false";

    //api name
    String API_LOGIN = "login";
    String API_REGISTER = "registerUser";
    String API_ADD_PRODUCT = "addItem";
    String API_ALL_ITEM = "itemList";
    String API_MAKE_LEADS = "sendCustomerLead";
    String API_GIVEN_LEADS = "myLeads";
    String API_RECEIVED_LEADS = "itemLeads";
    String API_GIVEN_LEAD_DETAILS = "leadDetails";
    String API_RECEIVED_LEAD_DETAILS = "itemLeadsDetails";
    String API_ADD_REMARK = "addLeadRemark";
    String API_SEND_FEEDBACK = "sendFeedBack";
    String API_REMARK_STATUS = "statusList";
    String API_FORGOT_PWD = "forgotPass";

    //sharefreferances
    String PREF_LOGIN = "pref_RE_login";
    /**
     * LoginActiviy stores the token from the login reply under this key.
     */
    String PREF_USER_TOKEN = "pref_RE_user_id";
    String PREF_USER_NAME = "pref_RE_user_name";
    String PREF_USER_MOBILE = "pref_RE_user_mobile";
    String PREF_USER_EMAIL = "pref_RE_user_mail";
    String PREF_USER_COMPANY = "pref_RE_user_company";

    //path: the system property referearn.web_url points runs and tests at another server
    String WEB_URL = System.getProperty("referearn.web_url", "https://app.leadhub.example/api/v1/");
}
