/*
 * Adapts a four-argument image callback (camera index, sensor time, receive time, image) into
 * HandSession.onImage, forwarding the converter, pairing, decoder and thumbnail fixed at
 * construction; the tap keeps no other state.
 */
package com.dorvolin.usbrawpoc.hand

import android.media.Image

import com.dorvolin.usbrawpoc.slam.SlamDecoder

internal class HandImageTap(
    private val session: HandSession,
    private val converter: HandImageConverter,
    private val pairing: HandPairing<HandFrame>,
    private val decoder: SlamDecoder,
    private val thumbnail: HandThumbnail,
) : Function4<Int, Long, Long, Image, Unit> {
    override fun invoke(
        camera: Int,
        sensorNs: Long,
        received: Long,
        image: Image,
    ) {
        session.onImage(
            converter,
            pairing,
            decoder,
            thumbnail,
            camera,
            sensorNs,
            received,
            image,
        )
    }


}
