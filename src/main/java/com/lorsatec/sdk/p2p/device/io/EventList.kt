/*
 * Parses a binary event-list reply into header fields and a synchronized list of EventInfo. The
 * 12-byte header gives the channel, end status, event count and time flag. Each following 12-byte
 * record holds an 8-byte date-time, an event type, a status and, on Ov-series devices, a photo
 * number.
 */
package com.lorsatec.sdk.p2p.device.io

import com.lorsatec.sdk.general.Packet
import com.lorsatec.sdk.p2p.device.extend.Ex_DayTime_t
import java.util.Collections
import java.util.LinkedList

class EventList (src: ByteArray, isOvSeries: Boolean) {
    var eventEndStatus = -1
    var eventItemList:MutableList<EventInfo?> = Collections.synchronizedList(LinkedList())
    var cameraChannel = 0
    var eventCount = 0
    var isUTCTime = false

    init {
        cameraChannel = Packet.byteArrayToInt_Little(src, 0)
        eventEndStatus = src[9].toInt()
        eventCount = (src[10].toInt() and 0xFF)
        if (isOvSeries) {
            // Ov-series counts use src[8] as the high byte. For example, src[8]=1 and src[10]=4
            // give 260.
            eventCount += (src[8].toInt() shl 8)
        }
        isUTCTime = (src[11].toInt() and 0xFF) == 1 //utc time
        // A count of zero or less leaves the list empty.
        if (eventCount != 0 && eventCount > 0) {
            eventItemList.clear()
            val okTimeBuf = ByteArray(8)
            var buf_offset = 12 // event set header buf_size
            // Caps the count at the records the buffer actually holds. For example, a 40-byte
            // buffer yields at most (40-12)/12 = 2 items, even when eventCount is larger.
            val itemCount = minOf(eventCount, (src.size - 12) / 12)
            for (i in 0..<itemCount) {
                buf_offset = 12 + i * 12 // one event item buf_size
                System.arraycopy(src, buf_offset, okTimeBuf, 0, 8)
                val okTime = Ex_DayTime_t(okTimeBuf)
                okTime.month--
                val event: EventInfo?
                if (isOvSeries) {
                    // Ov-series records always convert the time with false, ignoring isUTCTime.
                    // The photo number is read unsigned, so 0xFF becomes 255.
                    event = EventInfo(
                        cameraChannel,
                        src[buf_offset + 8].toInt(),
                        okTime.getTimeInMillis(false),
                        src[buf_offset + 9].toInt(),
                        src[buf_offset + 10].toInt() and 0xFF
                    )
                } else {
                    event = EventInfo(
                        cameraChannel,
                        src[buf_offset + 8].toInt(),
                        okTime.getTimeInMillis(isUTCTime),
                        src[buf_offset + 9].toInt()
                    )
                }

                eventItemList.add(event)
            }
        }
    }

    companion object {
        val EVENT_ALL: Byte = 0
    }
}
