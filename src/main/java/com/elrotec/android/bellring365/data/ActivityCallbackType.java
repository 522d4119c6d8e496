/*
 * Defines the Message.what codes shared by the bridge and the handlers that receive its messages,
 * so each value must stay distinct.
 */
package com.elrotec.android.bellring365.data;

/**
 * Activity Handler Interface
 *
 */
public interface ActivityCallbackType {

    int LOAD_URL = 40000;
    int PERMISSION_CHECK_GO_ALL = 10000;
    int PERMISSION_CHECK_GO_ALL_FREE = 10001;
    int EVENT_PAGE_GO = 90090;
}
