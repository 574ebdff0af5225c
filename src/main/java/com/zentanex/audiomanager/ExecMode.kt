package com.zentanex.audiomanager

/**
 * Undefined until the running image reports App or Btl.
 */
enum class ExecMode {
    Undefined,
    App,    //  Execution type
    Btl     //  of the current firmware image
}
