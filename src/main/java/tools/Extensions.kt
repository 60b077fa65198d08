package tools

import android.view.View

/**
 * @return Return the BLE CompanyId
 *
 * Note, if manufacturer id not found it returns an empty array
 */
fun Array<Byte>.getManufacturerBytes(): Array<Byte> {
    var manufacturerStartIndex = 0
    var manufacturerLength: Byte = 0
    while ((manufacturerStartIndex + 1 < size) && (get(manufacturerStartIndex) == 0.toByte() || get(manufacturerStartIndex+1) != 0xFF.toByte())){
        manufacturerStartIndex += (get(manufacturerStartIndex).toInt() and 0xFF) + 1
    }
    manufacturerLength = if (manufacturerStartIndex + 1 < size) get(manufacturerStartIndex) else 0

    // An empty array is returned when no manufacturer field is found, or that index plus its length
    // reaches the array size.
    return if (manufacturerLength != 0.toByte() && manufacturerStartIndex+(manufacturerLength.toInt() and 0xFF) < size) {
        val bleCompanyId :Array<Byte> = copyOfRange(manufacturerStartIndex + 2, manufacturerStartIndex + 1 + (manufacturerLength.toInt() and 0xFF))
        bleCompanyId
    }else{
        arrayOf()
    }

}

fun <T> View.findChild(type: Class<T>): T? {
    return null
}
