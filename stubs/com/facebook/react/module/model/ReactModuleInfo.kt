// Stand-in for React Native's ReactModuleInfo: what a package says of each module it serves.
package com.facebook.react.module.model

class ReactModuleInfo(
    val name: String,
    val className: String,
    val canOverrideExistingModule: Boolean,
    val needsEagerInit: Boolean,
    val hasConstants: Boolean = false,
    val isCxxModule: Boolean,
    val isTurboModule: Boolean,
)
