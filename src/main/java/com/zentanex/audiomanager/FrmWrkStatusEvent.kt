/*
 * Lists each kind of status event, from device lists and progress through the image update stages,
 * commits and plugin cycling to debug output, messages and aborts.
 */
package com.zentanex.audiomanager

// 'events' that are sent from engine to framework class
enum class FrmWrkStatusEvent {
    DeviceList,
    Progress,
    PrepImageUpdate,
    ImageUpdateComplete,
    ImageUpdateError,
    ImageCommit,
    CommitConfig,
    CyclePlugin,
    Message,
    Debug,
    ImageUpdatePreparing,
    ImageUpdateInterrupted,
    IncompleteImageUpdate,
    AbortActiveFWOverwrite,
    InvalidImage,
    AbortUpdateImageErase,
    AbortUpdateImageCRC,
    AbortUpdateImageWrite
}
