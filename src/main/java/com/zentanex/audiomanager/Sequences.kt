package com.zentanex.audiomanager

/**
 * Keys of the engine's sequence table; each sequence is an ordered list of operations.
 */
enum class Sequences {
    /**
     * The sequence table is keyed by these constants; ordinals follow declaration order but do not
     * select a sequence.
     */
    UpdateImage,
    UpdatePersistImage,
    UpdateImageAndRunApp,
    UpdateImageBtlMode,
    UpdateImageAppMode,
    UpdateImageApp,
    JumpToBootloader,
    SDHMJump2Bootloader,
    RunToAppMode,
    ResetAccessory,
    RunToAppSafe,
    BundleVersion,
    GetType1Versions,
    GetVersionsBtl,
    GetVersionsApp,
    HeadsetInfo,
    tester,
    StartFirmware,
    SwitchFirmware,
    ReuseImage
}
