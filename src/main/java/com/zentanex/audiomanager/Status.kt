package com.zentanex.audiomanager

/**
 * Result of a request to the SDK or of a command sent to the accessory.
 */
enum class Status {
    /**
     * Constants follow declaration order for ordinal and values(), and Success comes first with
     * ordinal 0.
     */
    Success,
    Failed,
    NotFound,
    NotSupported,
    InvalidAddress,
    InvalidInput,
    Error,
    InputError,
    Queued,
    Submitted,
    Aborted,
    Notification,
    AlreadyConnected,
    ConnectionExists,
    AccessoryNotConnected
}
