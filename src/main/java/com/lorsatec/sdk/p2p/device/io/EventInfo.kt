/*
 * Holds one recorded event: its channel, type, time and status, plus an optional photo number and
 * optional download, thumbnail and file identifiers. The four constructors differ only in which
 * optional fields they set, and the others keep their defaults.
 */
package com.lorsatec.sdk.p2p.device.io

open class EventInfo {
    var selected = false
    /**
     * Stays -1 unless a constructor that takes photoNumber sets it.
     */
    var photoNumber = -1
    var channel = 0
    var eventType = 0
    var utcTime : Long = 0
    var eventStatus = 0
    /**
     * These three stay null unless a constructor that takes URL strings is used. They are mutable,
     * so callers may set them later.
     */
    var downloadUrl:String? = null
    var thumbUrl:String? = null
    var fileId:String? = null

    constructor(channel: Int, event: Int, time: Long, status: Int) {
        this.channel = channel
        eventType = event
        utcTime = time
        eventStatus = status
    }

    constructor(channel: Int, event: Int, time: Long, status: Int, photoNumber: Int) {
        this.channel = channel
        eventType = event
        utcTime = time
        eventStatus = status
        this.photoNumber = photoNumber
    }

    constructor(channel: Int, event: Int, time: Long, status: Int, dUrl: String, tUrl: String, fId: String) {
        this.channel = channel
        eventType = event
        utcTime = time
        eventStatus = status
        downloadUrl = dUrl
        thumbUrl = tUrl
        fileId = fId
    }

    constructor(channel: Int, event: Int, time: Long, status: Int, dUrl: String, tUrl: String, fId: String, photoNumber: Int) {
        this.channel = channel
        eventType = event
        utcTime = time
        eventStatus = status
        downloadUrl = dUrl
        thumbUrl = tUrl
        fileId = fId
        this.photoNumber = photoNumber
    }
}
