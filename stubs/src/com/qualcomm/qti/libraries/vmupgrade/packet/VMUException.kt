// Stand-in for com.qualcomm.qti.libraries.vmupgrade.packet.VMUException (Qualcomm VM upgrade library).
package com.qualcomm.qti.libraries.vmupgrade.packet

class VMUException(message: String?, cause: Throwable? = null) : Exception(message, cause)
