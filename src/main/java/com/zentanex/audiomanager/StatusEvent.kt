package com.zentanex.audiomanager

/**
 * Status events that audioManager forwards to its AudioDeviceDelegate; Error marks an event that is not forwarded.
 */
enum class StatusEvent {
    DeviceList,
    InputError,
    Message,
    ImageUpdatePreparing,
    ImageUpdateInterrupted,
    UpdateProgress,
    CyclePlugin,
    PrepImageError,
    ImageUpdateError,
    IncompleteImageUpdate,
    ImageUpdateComplete,
    PrepImageUpdate,
    ImageUpdateFinalize,
    ImageWriteError,
    ImageVerifyError,
    /**
     * Error is last, so values() ends with the one event that is not forwarded.
     */
    Error
}
