/*
 * Three constraint states: uncalibrated, applied, or rejected and held.
 */
package com.dorvolin.usbrawpoc.hand

enum class HandConstraint { UNCALIBRATED, APPLIED, REJECTED_HOLD }
