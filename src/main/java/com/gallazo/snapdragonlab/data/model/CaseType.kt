/*
 * Lists the case types, each with a display label that differs from its constant name.
 */
package com.gallazo.snapdragonlab.data.model

enum class CaseType(val label: String) {
    CrownBridge("Crown / Bridge"),
    Denture("Complete Denture"),
    Partial("Partial / Flipper"),
    Implant("Implant Restoration"),
    NightGuard("Night Guard"),
    Ortho("Ortho"),
    Repair("Repair / Reline"),
    Scans("Scans")
}
