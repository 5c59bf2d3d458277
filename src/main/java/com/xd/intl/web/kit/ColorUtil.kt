/*
 * Normalizes hex color strings to Android's #AARRGGBB or #RRGGBB form and adds a leading "#" when
 * it is missing. Short forms are expanded by doubling each digit. A trailing alpha is moved to the
 * front.
 */
package com.xd.intl.web.kit

internal object ColorUtil {

    fun colorString2ARGBFormat(color: String): String {
        // The lengths below include the "#", so "fff" becomes "#fff" with length 4.
        val hex: String = if (color.startsWith("#")) color else "#$color"
        return when (hex.length) {
            // Example: "#abc" becomes "#aabbcc".
            4 -> {
                val redByte = hex[1]
                val greenByte = hex[2]
                val blueByte = hex[3]
                "#$redByte$redByte$greenByte$greenByte$blueByte$blueByte"
            }

            // Example: "#abcd" becomes "#ddaabbcc", with alpha moved first.
            5 -> {
                //有透明度且简写#RGBA
                val redByte = hex[1]
                val greenByte = hex[2]
                val blueByte = hex[3]
                val alphaByte = hex[4]
                "#$alphaByte$alphaByte$redByte$redByte$greenByte$greenByte$blueByte$blueByte"
            }

            7 -> {  //正常形式#RRGGBB
                hex
            }

            // Example: "#11223380" becomes "#80112233".
            9 -> {  //带透明度形式#RRGGBBAA
                val redByte = hex.substring(1, 3)
                val greenByte = hex.substring(3, 5)
                val blueByte = hex.substring(5, 7)
                val alphaByte = hex.substring(7, 9)
                "#$alphaByte$redByte$greenByte$blueByte"
            }

            else -> {
                // Only the length is checked, not the digits, so any other length throws here.
                throw IllegalArgumentException("Unknown color")
            }
        }
    }
}
