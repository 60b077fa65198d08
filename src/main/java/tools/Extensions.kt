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
    while ((manufacturerStartIndex < size) && (!manufacturerLength.equals(0xFF))){
        manufacturerLength = get(manufacturerStartIndex+1)
        manufacturerStartIndex += get(manufacturerStartIndex)
    }

    // An empty array is returned when the scan index, or that index plus the last read length,
    // reaches the array size.
    return if (manufacturerStartIndex < size && manufacturerStartIndex+manufacturerLength < size) {
        val bleCompanyId :Array<Byte> = copyOfRange(manufacturerStartIndex, manufacturerLength.toInt())
        bleCompanyId
    }else{
        arrayOf()
    }

}

fun <T> View.findChild(type: Class<T>): T? {
    return null
}
