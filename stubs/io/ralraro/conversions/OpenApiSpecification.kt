/*
 * Stand-in for the io.ralraro OpenAPI reader, which can't be had: snakeyaml reads the spec, and
 * toFeature keeps the first operation with the JSON schema of its 200 response.
 */
package io.ralraro.conversions

import io.ralraro.core.Feature
import io.ralraro.core.pattern.ContractException
import org.yaml.snakeyaml.Yaml

class OpenApiSpecification(private val spec: Map<*, *>) {
    fun toFeature(): Feature {
        val (path, operations) = (spec["paths"] as? Map<*, *>)?.entries?.firstOrNull() ?: throw ContractException("The spec has no paths")
        val (method, operation) = (operations as Map<*, *>).entries.first()
        val schema = ((((((operation as Map<*, *>)["responses"] as? Map<*, *>)?.get("200") as? Map<*, *>)
            ?.get("content") as? Map<*, *>)?.get("application/json") as? Map<*, *>)?.get("schema") as? Map<*, *>)
            ?: throw ContractException("$method $path has no JSON schema for status 200")
        return Feature(method.toString().uppercase(), path.toString(), schema)
    }

    companion object {
        fun fromYAML(yaml: String, specPath: String): OpenApiSpecification =
            OpenApiSpecification(Yaml().load<Map<*, *>>(yaml) ?: throw ContractException("Empty spec $specPath"))
    }
}
