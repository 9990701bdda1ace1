/*
 * Holds an API key plus client, application, package and version identifiers in an immutable data
 * class, assembled step by step through Builder.
 */
package com.garnovik

data class GarnoVikConfig(
        val apiKey: String? = "",
        val clientId: String = "", val applicationId: String = "",
        val appPackageName: String = "", val applicationVersion: String = ""
) {

    /**
     * The API key is fixed when the Builder is constructed and may be null; each setter returns
     * this for chaining, and any field never set stays an empty string.
     */
    class Builder(private val apiKey: String? = "") {
        private var clientId: String = ""
        private var applicationId: String = ""
        private var appPackageName: String = ""
        private var applicationVersion: String = ""


        fun setPackageName(packageName: String): Builder {
            appPackageName = packageName
            return this
        }

        fun setApplicationId(appId: String): Builder {
            applicationId = appId
            return this
        }

        fun setClientId(clientId: String): Builder {
            this.clientId = clientId
            return this
        }

        fun setApplicationVersion(version: String): Builder {
            this.applicationVersion = version
            return this
        }

        fun build(): GarnoVikConfig {
            return GarnoVikConfig(apiKey, clientId, applicationId, appPackageName, applicationVersion)
        }

    }
}
