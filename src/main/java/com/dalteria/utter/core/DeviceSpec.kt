package com.dalteria.utter.core

/** What the device offers local models: phone or desktop, RAM in GB, CPU cores, and whether its CPU is fast. */
data class DeviceSpec(val phone: Boolean, val ramGb: Double, val cores: Int, val fastCpu: Boolean)
