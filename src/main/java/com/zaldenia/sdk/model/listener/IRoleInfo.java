/*
 * Two callbacks reporting a role info result as success or failure.
 */
package com.zaldenia.sdk.model.listener;

public interface IRoleInfo {
    void roleInfoSuccessResult();

    void roleinfoFailResult();
}
