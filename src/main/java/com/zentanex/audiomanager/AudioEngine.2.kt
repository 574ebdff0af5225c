package com.zentanex.audiomanager

/**
 * Holds the table that maps each operation to its ordered list of commands, and is the delegate
 * for the session manager it creates.
 */
class AudioEngine: SessionManager.SessionMgrDelegate {

    /**
     * Each key keeps one command array; a later put for the same key replaces the earlier one.
     */
    private var operations = HashMap<Operations, Array<commandElement>>()

    /**
     * A val, so the bound references to this instance that go into the table below keep pointing
     * at the same manager for the engine's lifetime.
     */
    private val sessionMgr = SessionManager()


    /**
     * Fills the table. Each command gives the action, the attribute name, a step run before the
     * command and a handler for the reply. Calling this again re-puts every key and leaves only
     * the latest arrays.
     */
    fun defineAVNOperations() {

        // Six reads in a row, each with its own reply handler, so every headset field is stored on
        // its own.
        operations.put(Operations.HeadsetInfo, arrayOf(
                commandElement(Action.Get, "AccHWVersion", ::noop, ::accHWVersionResponse),
                commandElement(Action.Get, "AccFWVersion", ::noop, ::accFWVersionResponse),
                commandElement(Action.Get, "AccManufacturer", ::noop, ::accManfResponse),
                commandElement(Action.Get, "AccProductName", ::noop, ::accProductResponse),
                commandElement(Action.Get, "AccModelName", ::noop, ::accModelResponse),
                commandElement(Action.Get, "AppSerialNumber", ::noop, ::accSerialNumResponse)
        ))

        operations.put(Operations.ClearBuffer, arrayOf(
                commandElement(Action.Set, "FlashZero", ::clearBuffer, ::checkResponse)
        ))

        // These three read the same attribute and differ only in how the reply is handled.
        operations.put(Operations.ReadFWInfo, arrayOf(
                commandElement(Action.Get, "ImageSetSelect", ::pre, ::processFWInfo)
        ))

        operations.put(Operations.ReadFWSet, arrayOf(
            commandElement(Action.Get, "ImageSetSelect", ::pre, ::processFWSet)
        ))

        operations.put(Operations.ReadImageSet, arrayOf(
        commandElement(Action.Get, "ImageSetSelect", ::pre, ::processImageSet)
        ))

        // Uses the same reply handler as the ImageSetSelect read, so a set and a get of the image
        // set end in the same processing.
        operations.put(Operations.SetImageSet, arrayOf(
        commandElement(Action.Set, "ImageSetSelect", ::imageSet, ::processImageSet)
        ))

        // This entry is replaced by the ImageType put further down, so cl1 is not the handler left
        // in the map.
        operations.put(Operations.ImageType, arrayOf(
                commandElement(Action.Get, "ExecMode", ::pre, ::cl1)
        ))

        // BootControl is listed before Reset, so the boot setting is in place when the reset goes
        // out.
        operations.put(Operations.Run2AppMode, arrayOf(
                commandElement(Action.Set, "BootControl", ::enableRun2App, ::processRun2AppCommand),
                commandElement(Action.Set, "Reset", ::noop, ::resetResponse)
        ))

        operations.put(Operations.ResetAccessory, arrayOf(
                commandElement(Action.Set, "Reset", ::noop, ::resetResponse)
        ))

        // This is the ImageType entry that stays in the map, because it is put last.
        operations.put(Operations.ImageType, arrayOf(
            commandElement(Action.Get, "ExecMode", ::noop, ::parseResponse)
        ))

        // The next several operations all read ExecMode. Only the reply handler tells them apart,
        // so each handler decides what the mode means for its own flow.
        operations.put(Operations.ImageTypeForRun2App, arrayOf(
                commandElement(Action.Get, "ExecMode", ::noop,  ::handleExecModeRun2App	)
        ))

        operations.put(Operations.CheckAccReadiness, arrayOf(
                commandElement(Action.Get, "ExecMode", ::noop, ::accReadyResponse)
        ))

        operations.put(Operations.AuthImageType, arrayOf(
                commandElement(Action.Get, "ExecMode", ::noop, ::authImageType)
        ))

        operations.put(Operations.CheckExecMode, arrayOf(
            commandElement(Action.Get, "ExecMode", ::noop,  ::confirmBtlMode)
        ))

        operations.put(Operations.ImageUpdatePrecondition, arrayOf(
                commandElement(Action.Get, "ExecMode", ::noop , ::getReadyForUpdate)
        ))

        operations.put(Operations.ImageSwitchPrecondition, arrayOf(
                commandElement(Action.Get, "ExecMode", ::noop,  ::getReadyForSwitch )
        ))


        // Order matters. Status comes first, then the serial number and challenge needed to build
        // the answer, then the answer is sent and the status read again to see the result.
        operations.put(Operations.AuthenticateAppMode, arrayOf(
                commandElement(Action.Get, "AppAuthStatus", ::noop , ::checkAuthorization),
                commandElement(Action.Get, "AppSerialNumber", ::noop, ::getSerialNumber),
                commandElement(Action.Get, "AppAuthChallenge", ::noop , ::applyChallengeKey),
                commandElement(Action.Set, "AppAuthResponse", ::noop,  ::parseResponse),
                commandElement(Action.Get, "AppAuthStatus", ::noop,  ::processAuthorizationSequence)
        ))

        // Same five-step sequence as app mode, using the flash-access attributes and a separate
        // handler for the reply to the answer.
        operations.put(Operations.AuthenticateBtlMode, arrayOf(
                commandElement(Action.Get, "FlashAccessStatus", ::noop , ::checkAuthorization),
                commandElement(Action.Get, "SerialNumber", ::noop, ::getSerialNumber),
                commandElement(Action.Get, "FlashAccessChallenge", ::noop , ::applyChallengeKey),
                commandElement(Action.Set, "FlashAccessResponse", ::noop,  ::handleAccessReponse),
                commandElement(Action.Get, "FlashAccessStatus", ::noop,  ::processAuthorizationSequence)
        ))

        operations.put(Operations.EraseImage, arrayOf(
                commandElement(Action.Set, "FlashErase", ::noop , ::parseResponse)
        ))

        operations.put(Operations.WriteImage, arrayOf(
                commandElement(Action.Set, "FlashWrite", ::noop , ::writeDone)
        ))



        operations.put(Operations.WriteImageAndComplete, arrayOf(
            commandElement(Action.Set, "FlashWrite", ::noop , ::imageUpdateComplete)
        ))


        operations.put(Operations.ValidateImage, arrayOf(
                commandElement(Action.Set, "FlashCommit", ::noop ,  ::parseResponse)
        ))


        // The pre step comes from the session manager, so the manager builds the payload for this
        // commit.
        operations.put(Operations.InvalidateFlash , arrayOf(
                commandElement(Action.Set, "FlashCommit", sessionMgr::invalidateFlashCommand,  ::processInvalidateFlash)
        ))

        // All the info reads below send the same attribute. The pre step picks which image is
        // asked about, and the reply goes to storeVersion.
        operations.put(Operations.ParamsImageInfoBtl, arrayOf(
                commandElement(Action.Get, "FlashCommit", ::setParamImage,  ::storeVersion)
        ))

        operations.put(Operations.FwImageInfoBtl, arrayOf(
                commandElement(Action.Get, "FlashCommit", ::setFwImage,  ::storeVersion)
        ))

        operations.put(Operations.DataImageInfoBtl, arrayOf(
                commandElement(Action.Get, "FlashCommit", ::setDataImage,  ::storeVersion)
        ))

        operations.put(Operations.Type1ParamsImageInfo, arrayOf(
            commandElement(Action.Get, "FlashCommit", ::setType1ParamImage,  ::storeVersion)
        ))

        operations.put(Operations.Type1FwImageInfo, arrayOf(
            commandElement(Action.Get, "FlashCommit", ::setType1FwImage,  ::storeVersion)
        ))

        operations.put(Operations.Type1DataImageInfo, arrayOf(
            commandElement(Action.Get, "FlashCommit", ::setType1DataImage,  ::storeVersion)
        ))
        // The app-mode counterparts read ImageInfo instead of FlashCommit.
        operations.put(Operations.ParamsImageInfoApp, arrayOf(
                commandElement(Action.Get, "ImageInfo", ::setParamImage, ::storeVersion)
        ))

        operations.put(Operations.FwImageInfoApp, arrayOf(
                commandElement(Action.Get, "ImageInfo", ::setFwImage, ::storeVersion)
        ))

        operations.put(Operations.DataImageInfoApp, arrayOf(
                commandElement(Action.Get, "ImageInfo", ::setDataImage, ::storeVersion)
        ))


        operations.put(Operations.Jump2Bootloader, arrayOf(
                commandElement(Action.Set, "JumpToBootloader", ::noop, ::parseResponse)
        ))

        operations.put(Operations.tester, arrayOf(
            commandElement(Action.Get, "ImageType", ::noop , ::parseResponse),
            commandElement(Action.Get, "AccSerialNumber", ::noop , ::parseResponse),
            commandElement(Action.Get, "AppAuthStatus", ::noop, ::parseResponse)
        ))


        operations.put(Operations.Run2AppValidy, arrayOf(
                commandElement(Action.Get, "FlashCommit", ::setFwImage,  ::checkRun2AppValidity)
        ))

        // The session manager handles both the commit and its replies. CommitConfigParams is
        // listed after FlashCommit so it runs after the commit.
        operations.put(Operations.FinalizeUpdate, arrayOf(
                commandElement(Action.Set, "FlashCommit", sessionMgr::finalizeCommand, sessionMgr::finalizeResponse),
                commandElement(Action.Set, "CommitConfigParams", ::noop, sessionMgr::commitConfigResponse)
        ))

        operations.put(Operations.FinalizeDummyUpdate, arrayOf(
                commandElement(Action.Set, "FlashCommit", sessionMgr::finalizeDummyCommand, sessionMgr::finalizeDummyResponse)
        ))

        operations.put(Operations.BundleVersion, arrayOf(
                commandElement(Action.Set, "AccFWVersion", ::noop, ::handleAccFWVersion),
                commandElement(Action.Set, "CommitConfigParams", ::noop, ::handleAccFWVersionCommit)
        ))


        //reuse image
        operations.put(Operations.ReuseParametersImage, arrayOf(
            commandElement(Action.Get, "FlashCommit", ::setParamImage, ::reuseImageSection),
            commandElement(Action.Set, "FlashCommit", ::setReuseImageInfo, ::parseResponse)
        ))

        // A read of the image section is listed first and its reply handled, then a FlashCommit
        // set for the same image follows.
        operations.put(Operations.ReuseFirmwareImage, arrayOf(
                commandElement(Action.Get, "FlashCommit", ::setFwImage, ::reuseImageSection),
                commandElement(Action.Set, "FlashCommit", ::setFwImage, ::parseResponse)
        ))

        operations.put(Operations.ReuseDataImage, arrayOf(
                commandElement(Action.Get, "FlashCommit", ::setDataImage, ::reuseImageSection),
                commandElement(Action.Set, "FlashCommit", ::setDataImage, ::parseResponse)
        ))

        operations.put(Operations.ReUseImage, arrayOf(
                               commandElement(Action.Set, "FlashCommit", ::setReuseImageInfo, ::updateReuseImageMap)
        ))

    }

}
