// Stand-in for the Evotor terminal's device service error (a device, not served here).
package ru.evotor.devices.commons.exception

class DeviceServiceException : RuntimeException()
