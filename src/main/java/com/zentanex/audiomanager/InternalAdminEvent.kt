package com.zentanex.audiomanager

/**
 *
 * enum: Zentanex devices events
 * ----------------------------
 * An enumerated data type that represents
 * the events that result from device states changing
 */
public enum class InternalAdminEvent {
    /**
     * Connection, readiness, task buffer and reset outcomes share this one event type.
     */
    AccessoryDisconnected,
    /**
     * Declaration order fixes each constant's ordinal and the order of values(). Reordering the
     * list changes both.
     */
    AccessoryInitializing,
    AccessoryReady,
    AccessoryNotReady,
    AccessoryConnected,
    AccessoryArrived,
    AccessoryVanished,
    ExecutionPaused,
    TaskBufferReady,
    TaskBufferBusy,
    TimeOut,
    Resetting,
    ResetDone,
    ResetFailed,
    PlaceHolder
}
