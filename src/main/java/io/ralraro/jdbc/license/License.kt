/*
 * The features of this library that a licence must cover, and the check that stops a job when the
 * licence resolver refuses one.
 */
package io.ralraro.jdbc.license

import io.ralraro.license.core.LicenseResolver

enum class LicenseFeature {
    MOCK
}

class LicenseException(message: String) : Exception(message)

fun checkFeature(resolver: LicenseResolver, feature: LicenseFeature) {
    if (!resolver.isLicensed(feature.name)) throw LicenseException(resolver.refusal(feature.name))
}
