package com.lorsatec.sdk.p2p.device.io

class OptexRfPairing {
    var result = 0
    var index = 0

    /**
     * Response bytes, laid out as in OptexDeleteDIDevice: byte 0 is the index the paired device
     * got and byte 1 is the result (0 is success), both read as signed.
     */
    constructor(src: ByteArray) {
        index = src[0].toInt()
        result = src[1].toInt()
    }
}
