package com.dorvolin.usbrawpoc.capture

import android.hardware.usb.UsbDevice

/** What the session's metadata records of the attached device and its interfaces. */
data class UsbDeviceInfo(
    val deviceName: String,
    val vendorId: Int,
    val productId: Int,
    val deviceClass: Int,
    val deviceSubclass: Int,
    val deviceProtocol: Int,
    val interfaces: List<UsbInterfaceInfo>,
) {
    companion object {
        fun from(device: UsbDevice) = UsbDeviceInfo(
            device.deviceName, device.vendorId, device.productId,
            device.deviceClass, device.deviceSubclass, device.deviceProtocol,
            (0 until device.interfaceCount).map { index ->
                val usbInterface = device.getInterface(index)
                UsbInterfaceInfo(
                    index, usbInterface.id, usbInterface.alternateSetting, usbInterface.interfaceClass,
                    usbInterface.interfaceSubclass, usbInterface.interfaceProtocol,
                    (0 until usbInterface.endpointCount).map { endpointIndex ->
                        val endpoint = usbInterface.getEndpoint(endpointIndex)
                        UsbEndpointInfo(
                            endpointIndex, endpoint.address, endpoint.attributes, endpoint.direction,
                            endpoint.type, endpoint.maxPacketSize, endpoint.interval,
                        )
                    },
                )
            },
        )
    }
}

data class UsbInterfaceInfo(
    val index: Int,
    val id: Int,
    val alternateSetting: Int,
    val interfaceClass: Int,
    val interfaceSubclass: Int,
    val interfaceProtocol: Int,
    val endpoints: List<UsbEndpointInfo>,
)

data class UsbEndpointInfo(
    val index: Int,
    val address: Int,
    val attributes: Int,
    val direction: Int,
    val type: Int,
    val maxPacketSize: Int,
    val interval: Int,
)

/** The interface setting and endpoint the capture reads from. */
data class EndpointSelection(
    val interfaceIndex: Int,
    val interfaceId: Int,
    val alternateSetting: Int,
    val endpointIndex: Int,
    val endpointInfo: UsbEndpointInfo,
)
