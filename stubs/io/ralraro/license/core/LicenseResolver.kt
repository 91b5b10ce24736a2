/*
 * Stand-in for the io.ralraro licence service, which can't be had. It always refuses.
 */
package io.ralraro.license.core

object LicenseResolver {
    fun isLicensed(feature: String): Boolean = false

    fun refusal(feature: String): String = "No licence covers feature $feature: the licence service refused"
}
