/*
 * Form field key names shared by the request classes, plus the constant values "1" and "2".
 */
package com.calnenex.osdk.http.api;

public interface RequestKeys {
    String OTHER_ID = "other_id";
    String APP_ID = "app_id";
    String APP_ORG_ID = "app_org_id";
    String APP_TYPE_NAME = "app_type_name";
    String DEVICE_SN = "device_sn";
    String VALUE_TWO = "2";
    String VALUE_ONE = "1";
}
