// Stand-in for com.qualcomm.qti.libraries.gaia.GaiaException (Qualcomm GAIA library).
package com.qualcomm.qti.libraries.gaia

class GaiaException(val type: Int) : Exception("GaiaException type=$type")
